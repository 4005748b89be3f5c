package app.form;

import static app.form.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import stubs.PortalStandIn;

/** Text entry: inline T9, the TextBox, password fields and a button with nothing typed. */
public class InputTest {
    final T9InputField t9 = new T9InputField(0, 4);
    ButtonWidget field;

    @Before
    public void phone() throws Exception {
        start();
        // start returns at once after the first test, but each test gets a new field of width 90.
        field = new ButtonWidget(0, 0, 0, (byte) 1, 0, 0, 0, ScreenManager.screen);
        field.width = 90;
    }

    void keys(int... keys) {
        for (int key : keys) {
            t9.handleKeyEvent(key, 0, field);
        }
    }

    void commit() {
        // Sixteen timer ticks are enough for the pending multi-tap letter to commit; the first
        // test relies on this to read "c".
        for (int i = 0; i < 16; i++) {
            t9.tickTimer(field);
        }
    }

    @Test
    public void multiTapCyclesAndCommitsOnTimeoutOrAnotherKey() {
        // Three presses of 2 cycle a, b, c with nothing committed yet. In the second run, the
        // fourth press of 2 reaches the digit, and pressing 3 commits it as "c2". The field text
        // and FormScreen.inputText mirror the result.
        keys('2', '2', '2');
        assertEquals("", t9.getText());
        commit();
        assertEquals("c", t9.getText());
        keys('2', '2', '2', '2', '3');
        assertEquals("c2", t9.getText());
        assertEquals("c2", field.text);
        assertEquals("c2", FormScreen.inputText);
    }

    @Test
    public void hashCyclesCaseThenDigits() {
        // The first # gives upper case ("A"), the second gives digits ("5"), and the third returns
        // to lower case ("a").
        keys('#', '2');
        commit();
        keys('#', '5');
        assertEquals("A5", t9.getText());
        keys('#', '2');
        commit();
        assertEquals("A5a", t9.getText());
    }

    @Test
    public void starOpensTheSymbolPickerAndClearDeletes() {
        keys('4');
        // The star commits the pending "g" and opens the picker. The game actions RIGHT (5) then
        // FIRE (8) pick the symbol after the first one, which is "#". Key -8 deletes one character
        // per press.
        keys('*');
        assertEquals("g", t9.getText());
        t9.paintSymbolPicker(paint());
        t9.handleKeyEvent(0, 5, field);
        t9.handleKeyEvent(0, 8, field);
        assertEquals("g#", t9.getText());
        keys(-8);
        assertEquals("g", t9.getText());
        keys(-8, -8);
        assertEquals("", t9.getText());
    }

    @Test
    public void aFullFieldTakesNoMoreAndDigitModeIgnoresHash() {
        // With a limit of 3, the # is ignored and the 4 is refused, so five keys leave "123".
        T9InputField digits = new T9InputField(2, 3);
        for (int key : new int[] { '1', '#', '2', '3', '4' }) {
            digits.handleKeyEvent(key, 0, field);
        }
        assertEquals("123", digits.getText());
    }

    @Test
    public void passwordFieldsKeepMd5AndShowStars() {
        ButtonWidget password = new ButtonWidget(0, 0, 0, (byte) 1, 0, 2, 0, ScreenManager.screen);
        password.width = 90;
        password.setText("abc");
        // Stores the MD5 digest of "abc" in upper-case hex, and displays one star per typed
        // character.
        assertEquals("90DAD17FCFF9DC007EECF3757E79146E", password.text);
        assertEquals("***", password.displayText);
    }

    /** Opens the help page's search field, typed in the TextBox (typ=1) on a keypad phone too. */
    @Test
    public void textBoxFieldSendsItsGroup() throws Exception {
        JobsTest.home();
        // FIRE opens the help page. DOWN and FIRE then focus the search field, which opens a
        // TextBox. The OK command is read by reflection and sent with the box, as the phone would
        // send it.
        request(() -> press(FIRE));
        showing("Search:");
        press(DOWN, FIRE);
        Display display = Display.getDisplay(game);
        waitFor(() -> display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) display.getCurrent();
        box.setString("hello");
        ScreenManager.screen.commandAction((Command) field(FormScreen.class, "okCommand"), box);
        waitFor(() -> display.getCurrent() == ScreenManager.mainCanvas);
        assertEquals("hello", FormScreen.inputText);
        // RIGHT and FIRE press the page's button, which sends action 1 with the typed text as q.
        PortalStandIn.Received ask = request(() -> press(RIGHT, FIRE));
        assertEquals(1, ask.action);
        assertEquals("hello", ask.params.get("q"));
        showing("Action 1");
    }

    @Test
    public void aNumberNeverSavedIsSentEmpty() throws Exception {
        // With no _uin saved, the login form sends it as an empty string. The saved value is put
        // back at the end only if there was one.
        Object uin = ScreenManager.cache.remove("_uin");
        JobsTest.home();
        request(() -> press(RIGHT, FIRE));
        showing("Log in with your number.");
        // DOWN and FIRE focus the password field, and 2 types "a" there.
        press(DOWN, FIRE, '2');
        waitFor(() -> FormScreen.passwordInput.getText().equals("a"));
        PortalStandIn.Received login = request(() -> press(DOWN, FIRE));
        assertEquals("", login.params.get("_uin"));
        showing("Enter your number and password.");
        if (uin != null) ScreenManager.cache.put("_uin", uin);
    }

    @Test
    public void touchOpensTheTextBoxAndAButtonWithNothingTypedSendsNothing() throws Exception {
        JobsTest.home();
        request(() -> press(RIGHT, FIRE));
        showing("Log in with your number.");
        // With inputText cleared, pressing the button sends nothing; after 300 ms the request
        // count is unchanged.
        FormScreen.inputText = "";
        int before = sent();
        press(DOWN, DOWN, FIRE);
        sleep(300);
        assertEquals(before, sent());
        // touchInput makes the number field open a NUMERIC TextBox. It is a static flag, so the
        // finally block resets it for later tests.
        FormScreen.touchInput = true;
        try {
            press(UP, UP, FIRE);
            Display display = Display.getDisplay(game);
            waitFor(() -> display.getCurrent() instanceof TextBox);
            assertEquals(TextField.NUMERIC, ((TextBox) display.getCurrent()).getConstraints());
            ScreenManager.screen.commandAction((Command) field(FormScreen.class, "backCommand"), display.getCurrent());
            waitFor(() -> display.getCurrent() == ScreenManager.mainCanvas);
        } finally {
            FormScreen.touchInput = false;
        }
    }
}

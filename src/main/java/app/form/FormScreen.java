/*
 * Drives an online zone screen on a MIDP device: it sends encoded requests through an
 * HttpCommunicator thread, turns each answer into a page drawn by PageLayout, and paints the
 * bottom bar, progress display, pop-up menu and prompts around that page. Keys flow through
 * handleKey to page navigation, inline editing, the menu or a prompt. Requests go from
 * dispatchRequest to encodePacket to sendRequest, and answers return to onSuccess or onError.
 * Calls tied to a user identity first send a registration action when no ids are cached, keep
 * their arguments in requestParams, and are replayed from handleResponse according to
 * pendingAction. Much of the state is static and shared: the progress fields animated by tick,
 * currentRequest, the page history index and the registration flag.
 */
package app.form;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Acts both as the response listener for queued HTTP requests and as the command listener for the
 * pop-up TextBox, so onSuccess, onError and commandAction all come back into this one instance.
 */
public final class FormScreen implements ResponseListener, CommandListener {

	/**
	 * Shared in-place editors that handleKey uses while a focused input item is in editing mode:
	 * the first serves numeric items and the second serves password items. Because they are
	 * static, their text stays between screens until clearNumericInput or clearPasswordInput
	 * empties it.
	 */
	static T9InputField numericInput = new T9InputField(0x2, 0xa);
	static T9InputField passwordInput = new T9InputField(0x0, 0x10);
	/**
	 * showInputBox creates a new box for each edit, and commandAction reads its text when OK is
	 * chosen.
	 */
	private TextBox inputBox = null;
	private Calendar clock;
	private static final Command okCommand = new Command("确定", Command.OK, 0);
	private static final Command backCommand = new Command("返回", Command.BACK, 1);
	private String okLabel = "确定";
	private String cancelLabel = "取消";
	/**
	 * Input item being edited, taken from the focused link in handleKey or from the request item
	 * in dispatchRequest; commandAction writes the TextBox result into it and then clears it.
	 */
	private ButtonWidget currentItem;
    /**
     * Target for requests that carry neither a url nor a path; when it is empty, sendRequest falls
     * back to its fixed default address.
     */
    public static String serverUrl = "";
    /**
     * Parsed tables of the last answer or synthetic message; handleResponse's return value and the
     * help and login menu entries test this field.
     */
    private Hashtable[] responseTables;
    public static boolean loadingFlag;
    public static boolean zoneFlag;
    public static boolean retryFlag;
    public static boolean touchInput;
    /**
     * Result of the last buildPage call; tick waits for it before leaving the progress screen, and
     * handleResponse acts on an answer only when it is true.
     */
    private boolean responseReady;
    /**
     * History of shown pages, at most five PageEntry objects; curPageId points at the one on
     * screen and is -1 while the history is empty. onSuccess pushes entries, back and forward move
     * the index, and cancel and closeSession remove entries.
     */
    private Vector pageStack;
    public static String platformName;
    public static String screenSizeText;
    public static String fontSizeLarge;
    public static String fontSizeMedium;
    public static String fontSizeSmall;
    private PageEntry currentPage;
    /**
     * Gives each PageEntry a number when it is created; the counter only ever increases.
     */
    private static int pageCounter = 0;
    private static int curPageId = -1;
    /**
     * Last text confirmed in the TextBox; dispatchRequest drops a type 2 request while this is
     * empty.
     */
    public static String inputText = "";
    int lineHeight;
    private int menuCursorX;
    private int menuCursorY;
    static int screenWidth;
    static int screenHeight;
    static int titleBarHeight;
    static int barHeight;
    /**
     * Zero while idle; sendRequest sets it to 1, and tick and showMessage return it to 0. The key
     * handler also treats the value 2 as busy.
     */
    public static byte progressState = 0;
    private Display display;
    private PageLayout renderer;
    private Hashtable requestParams;
    /**
     * Request most recently handed to sendRequest or picked by refresh. handleResponse,
     * paintScreen, tick and onSuccess read it without a null check, so it must be set before any
     * answer or progress frame arrives.
     */
    static RequestData currentRequest;
    private HttpCommunicator communicator = null;
    /**
     * Static, so once any call has sent registration action 6, every later call in these methods
     * goes straight to its own action, even when no _uuid is cached.
     */
    private static boolean registrationSent;
    public static String pageTitle = "";
    /**
     * Chooses which call handleResponse replays after a registration answer: 1 zone home, 2
     * payCoins, 3 submitGoods, 4 submitScore, 5 requestUpload, 6 requestScorePage; -1 replays
     * nothing.
     */
    static int pendingAction = -1;
    public boolean exitFlag;
    /**
     * tick switches back to the main canvas only while this is true; onSuccess sets it true again
     * after each answer.
     */
    public static boolean allowRefresh = true;
    /**
     * progressPercent is the bar value from 0 to 100, progressTicks counts tick calls for the slow
     * climb, progressDone marks that an answer has arrived so tick can jump to 100, and
     * progressPhase is positive while tick should watch for completion.
     */
    private static int progressPercent;
    private static int progressTicks;
    private static boolean progressDone;
    private static int progressPhase = -1;
    private boolean submitted;
    /**
     * While promptVisible is true, the soft keys answer the prompt instead of the page: promptKind
     * 0 asks whether to log out, and 1 asks whether to stop a score upload. promptLines holds the
     * wrapped message.
     */
    private boolean promptVisible;
    private int promptKind;
    private String[] promptLines;
    /**
     * submitScore sets this and it is cleared when the answer lands; while it is set, cancelling
     * or picking a menu entry asks for confirmation first.
     */
    private boolean uploadingScore;
    public static int frameCount;
    /**
     * Screen that was showing before the TextBox opened; commandAction restores it.
     */
    private Displayable savedDisplayable;
    /**
     * These index menuLabels for the left and right soft key captions, and they also decide what
     * each soft key does in handleKey and handleCancel.
     */
    private int softLeftIndex;
    private int softRightIndex;
    private int menuIndex;
    /**
     * Zero while keys drive the page; 1 while the pop-up menu is open and up and down move
     * menuIndex.
     */
    private int menuState;
    /**
     * Soft key captions: 0 Menu, 1 Select, 2 Yes, 3 Cancel, 4 No, 5 Back, 7 OK.
     */
    private static String[] menuLabels = new String[] { "菜单", "选择", "是", "取消", "否", "后退", "", "确定" };
    /**
     * Recomputed from a cached _uid each time the menu opens; it decides whether menu entry 4 logs
     * out (after a prompt) or opens the login page.
     */
    private boolean loggedIn;
    /**
     * Six menu entries whose positions are the menuIndex values handled in selectMenuItem: zone
     * home, refresh, forward, help, log out or log in, and back to game. The text of entry 4 is
     * rewritten every time the menu opens.
     */
    private String[] menuItems;

	/**
	 * Bar heights come from the font: with a 16-pixel font, barHeight is 22 and titleBarHeight is
	 * 19. The communicator thread starts last, so requests can only be queued once construction is
	 * complete.
	 */
	FormScreen(int width, int height, Display display) {
		this.submitted = false;
		this.exitFlag = false;
		this.softLeftIndex = 0;
		this.softRightIndex = 0;
		this.menuIndex = 0;
		this.menuState = 0;
		this.loggedIn = false;
		this.menuItems = (new String[] { "1.专区首页", "2.刷    新", "3.前    进",
				"4.帮    助", "5.注销登录", "6.返回游戏" });
		this.menuCursorX = 0;
		this.menuCursorY = 0;
		FormScreen.screenWidth = width;
		FormScreen.screenHeight = height;
		this.promptVisible = false;
		this.uploadingScore = false;
		this.display = display;

		this.lineHeight = AppUtils.font.getHeight();
		barHeight = this.lineHeight + 6;
		titleBarHeight = this.lineHeight + 3;
		progressPercent = 0;
		progressDone = false;
		this.loggedIn = false;
		currentRequest = null;
		this.pageStack = new Vector(5);
		this.responseTables = null;
		registrationSent = false;
		this.renderer = new PageLayout(this);
		// The right soft key starts as Back when curPageId is above 0; otherwise it starts at
		// index 6.
		setSoftKeyLabels(0, hasPreviousPage() ? 5 : 6);
		if (this.requestParams == null) this.requestParams = new Hashtable();

		// Keeps the platform property only up to its first slash and adds a tag, so a property
		// "ABC/1.0" becomes "SN2010-ABC/3". A property with no slash, or with a slash at position
		// 0, is kept whole.
		int slashIndex;
		if ((slashIndex = (platformName = System.getProperty("microedition.platform")).indexOf('/')) > 0)
			platformName = platformName.substring(0, slashIndex);
        platformName = "SN2010-" + platformName + "/" + 3;
		screenSizeText = ScreenManager.width + "X" + ScreenManager.height;
		// Each font size is recorded as the width of one wide CJK glyph, then X, then the font
		// height, for example "16X16".
		String temp = "国";
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		fontSizeLarge = font.stringWidth(temp) + "X" + font.getHeight();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fontSizeMedium = font.stringWidth(temp) + "X" + font.getHeight();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontSizeSmall = font.stringWidth(temp) + "X" + font.getHeight();
        
		this.communicator = new HttpCommunicator(20);
		this.communicator.start();
	}

	/**
	 * Copies through a temporary array so the first min(old, new) entries keep their text. Growing
	 * from 3 to 6 leaves slots 3 to 5 null, shrinking from 6 to 4 drops slots 4 and 5, and an
	 * equal size changes nothing.
	 */
	private void resizePromptLines(int newSize) {
		if (newSize < this.promptLines.length) {
			String[] temp = new String[newSize];

			for (int i = 0; i < newSize; i++) {
				temp[i] = this.promptLines[i];
			}

			this.promptLines = null;
			this.promptLines = new String[temp.length];

			for (int i = 0; i < newSize; i++) {
				this.promptLines[i] = temp[i];
			}

		} else if (newSize > this.promptLines.length) {
			String[] temp = new String[this.promptLines.length];

			for (int i = 0; i < this.promptLines.length; i++) {
				temp[i] = this.promptLines[i];
			}

			this.promptLines = null;
			this.promptLines = new String[newSize];

			for (int i = 0; i < temp.length; i++) {
				this.promptLines[i] = temp[i];
			}
		}
	}

	/**
	 * Wraps by characters rather than words. For each line it starts one character short of the
	 * remaining text and backs off one character at a time until the prefix fits within
	 * screenWidth - 20 pixels. Full lines fill promptLines, which grows three slots at a time, and
	 * the final resize leaves exactly one slot for the remainder. On a 240-pixel screen the limit
	 * is 220 pixels, so a message about 500 pixels wide ends up as roughly three lines.
	 */
	private void showPrompt(int kind, String line) {
		this.promptVisible = true;
		this.promptKind = kind;
		int maxWidth = screenWidth - 20;
			
		if (AppUtils.font.stringWidth(line) > maxWidth) {
			this.promptLines = new String[3];
			short lineIndex = 0;
			int textIndex = line.length() - 1;

			while (AppUtils.font.stringWidth(line.substring(0, textIndex)) > maxWidth) {
				--textIndex;
			}

			int newLength;
			if (lineIndex >= this.promptLines.length) {
				newLength = this.promptLines.length + 3;
				this.resizePromptLines(newLength);
			}

			this.promptLines[lineIndex] = line.substring(0, textIndex);
			line = line.substring(textIndex, line.length());
			++lineIndex;

			// Repeats while the remainder is still too wide; textIndex is reset to the remainder's
			// last index before each line is measured.
			for (textIndex = line.length() - 1; AppUtils.font.stringWidth(line) > maxWidth; textIndex = line.length() - 1) {
				while (AppUtils.font.stringWidth(line.substring(0, textIndex)) > maxWidth) {
					--textIndex;
				}

				if (lineIndex >= this.promptLines.length) {
					newLength = this.promptLines.length + 3;
					this.resizePromptLines(newLength);
				}

				this.promptLines[lineIndex] = line.substring(0, textIndex);
				line = line.substring(textIndex, line.length());
				++lineIndex;
			}

			newLength = lineIndex + 1;
			this.resizePromptLines(newLength);
			this.promptLines[lineIndex] = line;
		} else {
			this.promptLines = new String[1];
			this.promptLines[0] = line;
		}

	}

	/**
	 * Stores the listener in PageLayout's static field, so it is shared by every PageLayout
	 * instead of being tied to this screen.
	 */
	public static void setListener(PageListener listener) {
		PageLayout.listener = listener;
	}

	/**
	 * Rebuilds the page from the tables and returns 1 only when the build succeeded, the answered
	 * request was not a registration, and responseTables holds at least one table; onSuccess adds
	 * to the history only on 1. The test reads the responseTables field, not the parameter. For a
	 * registration answer it instead replays the deferred call chosen by pendingAction, using the
	 * values kept in requestParams. A null response, a failed build or an exception closes the
	 * menu and returns 0.
	 */
	private int handleResponse(Hashtable[] response) {
		if (response != null)
			try {
				if (this.renderer != null) {
					this.renderer.reset();
					this.responseReady = this.renderer.buildPage(response,(byte)0);
				}

				if (this.responseReady) {
					if (retryFlag) {
						retryFlag = false;
					}

					if (currentRequest.action != 6) {
                        if (responseTables != null && responseTables.length > 0) return 1;
                        return 0;
					} else {
						// Registration stored the game and cp ids; passing them on points
						// ForumFacade at them before the deferred call runs.
						if (this.requestParams.containsKey("gameid")) {
							ForumFacade.setEndpoint(((Integer) this.requestParams.get("gameid")).intValue(),
									((Integer) this.requestParams.get("cpid")).intValue(), ScreenManager.endpointText);
						}
						if (pendingAction == 1) {
							this.requestZoneHome();
						} else if (pendingAction == 2) {
							this.payCoins(this.requestParams.get("coincount").toString(),this.requestParams.get("goodsid").toString());
						} else if (pendingAction == 3) {
							this.submitGoods(this.requestParams.get("goodsid").toString(),
									this.requestParams.get("qdcount").toString());
						} else if (pendingAction == 4) {
							this.submitScore(this.requestParams.get("_score").toString(),this.requestParams.get("_curgateid").toString(),
                                    this.requestParams.get("_curgatedesc").toString(),	this.requestParams.get("_allgatenum").toString());
						} else if (pendingAction == 5) {
							this.requestUpload();
						} else if (pendingAction == 6) {
							this.requestScorePage();
						}
						return 0;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		this.menuState = 0;
		return 0;
	}

	// Soft keys map to 6 (left) and 7 (right); other keys fall back to the key code itself.
	private static int mapKeyCode(int gameAction, int key) {
		int action = key;
		if (key == ScreenManager.leftSoftKey) {
			action = 6;
		} else if (key == ScreenManager.rightSoftKey) {
            action = 7;
		} else {
            switch (gameAction) {
                case Canvas.UP:
                    action = 1;
                    break;
                case Canvas.LEFT:
                    action = 3;
                    break;
                case Canvas.RIGHT:
                    action = 4;
                    break;
                case Canvas.DOWN:
                    action = 2;
                    break;
                case Canvas.FIRE:
                    action = 5;
                    break;
            }
        }

		return action;
	}

	/**
	 * Handles one key press; the while loop exists only so that FIRE inside the open menu can be
	 * replayed as key code 6. A key goes first to an open prompt, then to a focused text item, and
	 * only then to page navigation, the menu or the soft keys.
	 */
	final void handleKey(int keyCode) {
		while (keyCode != 0) {
			int mappedKey = 0;
			int gameAction = ScreenManager.mainCanvas.getGameAction(keyCode);
			int index;
			// The left soft key confirms and the right one dismisses; any other key is ignored and
			// the prompt stays up.
			if (this.promptVisible) {
				index = mapKeyCode(gameAction, keyCode);
				RequestData request;
				switch (this.promptKind) {
				// Logging out removes the session and user ids from the cache, saves the cache,
				// and sends action 10, the same action requestZoneHome uses.
				case 0:
					if (index == 6) {
						this.promptVisible = false;
						request = new RequestData();
						request.type = 0;
						Hashtable cache = null;
						if (ForumFacade.core != null) {
							cache = ScreenManager.cache;
						}
                        if (cache != null && cache.get("_sid") != null) {
                            cache.remove("_sid");
                        }
                        if (cache != null && cache.get("_uid") != null) {
                            cache.remove("_uid");
                        }
						AppUtils.saveRecord(AppUtils.serializeMap(cache));
						request.action = 10;
						this.dispatchRequest(request);
					} else if (index == 7) {
						this.promptVisible = false;
					}
					break;
				case 1:
					if (index == 6) {
						// uploadingScore must be cleared before these calls; otherwise
						// selectMenuItem and handleCancel would raise this same prompt again
						// instead of acting. When idle, the selected menu entry runs; during a
						// request, handleCancel(7) stops it.
						this.promptVisible = false;
						this.uploadingScore = false;
						if (progressState == 0) {
							this.selectMenuItem();
						} else {
							this.handleCancel(7);
						}
					} else if (index == 7) {
						this.promptVisible = false;
					}
					break;
				default:
					return;
				}
			} else {
				RequestData link = this.renderer.currentLink();
				// Inline text editing applies only outside the menu and only to items with
				// inputType 0; items with inputType 1 open a TextBox through dispatchRequest
				// instead.
				if (link != null && this.menuState == 0 && link.type == 1 && link.inputType == 0) {
					this.currentItem = (ButtonWidget) link.item;
					// Touch devices edit through a system TextBox; password items start empty
					// instead of being prefilled with the current value.
					if (touchInput) {
                        if (gameAction == Canvas.FIRE) {
                            this.showInputBox(this.currentItem, "请输入",
                                    this.currentItem.getConstraints() == TextField.PASSWORD ? ""
                                    : this.currentItem.text, this.currentItem.getConstraints());
                            return;
                        }
					} else if (this.currentItem.editing) {
						switch (this.currentItem.getConstraints()) {
						case TextField.NUMERIC:
							if (numericInput.handleKeyEvent(keyCode, gameAction, this.currentItem)) {
								return;
							}
							this.currentItem.editing = false;
							break;
						case TextField.PASSWORD:
							if (passwordInput.handleKeyEvent(keyCode, gameAction, this.currentItem)) {
								return;
							}
							this.currentItem.editing = false;
						}
					} else if (gameAction == Canvas.FIRE) {
						this.currentItem.editing = true;
						return;
					}
				}

				mappedKey = mapKeyCode(gameAction, keyCode);
				switch (mappedKey) {
				case 1:
					// Moves the cursor up with wrap-around and skips Forward (entry 2) when there
					// is no next page: from entry 3 it lands on 1, and from 0 it wraps to 5.
					switch (this.menuState) {
					case 0:
						this.renderer.navigateUp(0);
						break;
					case 1:
						int action = this.menuIndex - 1;
						if (this.menuIndex <= 0) {
							action = this.menuItems.length - 1;
						}

						if (action == 2 && !hasNextPage()) {
							action = this.menuIndex - 2;
							if (action < 0) {
								action = this.menuItems.length - 1;
							}
						}
						this.menuIndex = action;
					}
					break;
				case 2:
					switch (this.menuState) {
					case 0:
						this.renderer.navigateDown(1);
						break;
					// Moving down from entry 1 with no next page skips to 3; moving down from
					// entry 5 wraps to 0.
					case 1:
						index = this.menuIndex + 1;
						if (index >= this.menuItems.length) {
							index = 0;
						}

						if (index == 2 && !hasNextPage()) {
							index = this.menuIndex + 2;
							if (index >= this.menuItems.length) {
								index = 0;
							}
						}
						this.menuIndex = index;
					}
					break;
				case 3:
					if (this.menuState == 0) {
						this.renderer.navigateUp(2);
					}
					break;
				case 4:
					if (this.menuState == 0) {
						this.renderer.navigateDown(3);
					}
					break;
				// FIRE follows the focused link on a page; inside the menu it acts like the left
				// soft key.
				case 5:
					if (this.menuState == 0) {
						this.dispatchRequest(this.renderer.currentLink());
					} else {
						// Fire re-runs the loop as key code 6
						keyCode = 6;
						continue;
					}
					break;
				case 6:
				case 7:
					// Soft keys act directly only when no request is running. During a request
					// (state 1 or 2) they go to handleCancel, and in any other state they are
					// ignored.
					if (progressState == 0) {
						if (mappedKey == 6) {
							switch (this.softLeftIndex) {
								// Opens the menu at entry 0, sets the text of entry 4 to log out
								// or log in depending on whether a _uid is cached, and relabels
								// the keys Select and Cancel.
								case 0:
									this.menuIndex = 0;
									if (ScreenManager.cache != null && ScreenManager.cache.get("_uid") != null) {
										this.loggedIn = true;
										this.menuItems[4] = "5.注销登录";
									} else {
										this.loggedIn = false;
										this.menuItems[4] = "5.QQ登录";
									}
	
									this.menuState = 1;
									setSoftKeyLabels(1, 3);
									break;
								case 1:
									this.menuState = 0;
									this.selectMenuItem();
									break;
                                // Sends the current request again and replaces the main canvas
                                // with a new MainCanvas.
                                case 7:
                                    this.dispatchRequest(currentRequest);
                                    ScreenManager.busy = false;
                                    ScreenManager.mainCanvas = new MainCanvas();
                                    break;
							}
						} else if (mappedKey == 7) {
							switch (this.softRightIndex) {
									case 3:
										this.menuState = 0;
										setSoftKeyLabels(0, hasPreviousPage() ? 5 : 6);
										break;
	
									// Back moves curPageId down one page and redraws that page's
									// stored tables without a network call; once the index reaches
									// 0, the right key loses its Back caption.
									case 5:
										if (curPageId > 0 && curPageId < this.pageStack.size()) {
											--curPageId;
											this.handleResponse(((PageEntry) this.pageStack.elementAt(curPageId)).tables);
										}
	
										if (!hasPreviousPage()) {
											setSoftKeyLabels(0, 6);
										}
										break;
							}
						}
						return;
					}

					if (progressState != 1 && progressState != 2) {
						return;
					}

					this.handleCancel(mappedKey);
					return;
				}
			}

			return;
		}
	}

    static void clearNumericInput() {
        numericInput.setText("");
    }

    /**
     * Besides emptying the text, this resets the case mode to 1 and calls closePicker(false), so
     * the next password edit starts from a known state.
     */
    static void clearPasswordInput() {
        passwordInput.setText("");
        passwordInput.caseMode = 1;
        passwordInput.closePicker(false);
    }

	/**
	 * The TextBox size limit comes from the item's maxSize and its constraints come from the
	 * caller. The current screen is saved first so commandAction can put it back after OK or Back.
	 */
	private void showInputBox(ButtonWidget caller, String title, String initialText,int type) {
		this.inputBox = new TextBox(title, initialText, caller.maxSize,type);
		this.inputBox.addCommand(okCommand);
		this.inputBox.addCommand(backCommand);
		this.inputBox.setCommandListener(this);
		this.savedDisplayable = this.display.getCurrent();
		this.display.setCurrent(this.inputBox);
		setSoftKeyLabels(0, hasPreviousPage() ? 5 : 6);
	}

	/**
	 * Routes a request by its type. Types 0, 2, 5 and 9 go to the network: a url starting with
	 * "http" is handed to AppUtils.launchUrl instead, a url or path is encoded and sent, and
	 * action 4095 on a path closes the zone. Type 1 opens a TextBox for items with inputType 1,
	 * type 7 closes the zone, and other types do nothing. Every network branch breaks or returns
	 * before case 1, so no case falls through.
	 */
	public final void dispatchRequest(RequestData requestData) {
		if (requestData == null) {
			return;
		}
		byte[] postData = null;
		switch (requestData.type) {
		case 0:
		case 2:
		case 5:
		case 9:
			// A type 2 request with no confirmed text is dropped and the progress state reset to
			// idle.
			if (requestData.type == 2 && inputText.equals("")) {
                progressState = 0;
				break;
			} else {
				if (!requestData.url.equals("")) {
					// The url must have at least four characters here, because substring(0, 4) is
					// taken first.
					if(requestData.url.substring(0,4).equals("http")){
                        AppUtils.launchUrl(requestData.url);
                        progressState = 0;
                        return;
                    }
                    // A url request is encoded as it stands, whereas path requests and
                    // parameter-only requests call prepare first.
                    postData = encodePacket(requestData);

					currentRequest = requestData;

					this.sendRequest(postData, 0);
                    break;
				} else {
					if (!requestData.path.equals("")) {
						if (requestData.action == 4095) {
							progressState = 0;
							this.closeSession();
							break;
						} else {
							requestData.prepare();
							postData = encodePacket(requestData);
	
							currentRequest = requestData;
	
							this.sendRequest(postData, 0);
						}
                        break;
					} else {
						requestData.prepare();
						postData = encodePacket(requestData);

						currentRequest = requestData;
						this.sendRequest(postData, 0);
						break;
					}
				}
			}
		case 1:
			progressState = 0;
			this.currentItem = (ButtonWidget) requestData.item;
			if (this.currentItem.inputType == 1) {
				this.showInputBox(this.currentItem, this.currentItem.title,
						this.currentItem.text,this.currentItem.getConstraints());
			}
			break;
		case 7:
			this.closeSession();
			break;
		default:
			break;
		}
	}

	/**
	 * With both _uuid and _sid cached, or after a registration has been sent, it sends action 14
	 * with the cached user, session and password values, using empty strings for any that are
	 * missing. Otherwise it sends registration action 6 and keeps the coin count, goods id, game
	 * id and cp id in requestParams, so handleResponse can repeat this call when pendingAction is
	 * 2.
	 */
	public final void payCoins(String coinCount, String goodsId) {
		RequestData request = new RequestData();
		request.type = 0;
		// The condition groups as (_uuid and _sid) or registrationSent.
		if (ScreenManager.cache.containsKey("_uuid")
				&& ScreenManager.cache.containsKey("_sid") || registrationSent) {
			request.params = new Hashtable();
			if (ScreenManager.cache.get("_uid") == null) {
				request.params.put("_uid", "");
			} else {
				request.params.put("_uid", ScreenManager.cache.get("_uid"));
			}

			if (ScreenManager.cache.get("_sid") == null) {
				request.params.put("_sid", "");
			} else {
				request.params.put("_sid", ScreenManager.cache.get("_sid"));
			}

			if (ScreenManager.cache.get("_pwd") == null) {
				request.params.put("_pwd", "");
			} else {
				request.params.put("_pwd", ScreenManager.cache.get("_pwd"));
			}

			request.params.put("coincount", coinCount);
			request.params.put("goodsid", goodsId);
			request.action = 14;
		} else {
			request.action = 6;
			this.requestParams.put("coincount", coinCount);
			this.requestParams.put("goodsid", goodsId);
			this.requestParams.put("gameid", new Integer(ScreenManager.gameId));
			this.requestParams.put("cpid", new Integer(ScreenManager.cpId));
			registrationSent = true;
		}

		this.dispatchRequest(request);
	}

	/**
	 * Uses the same gate as payCoins but sends action 11 with the four score fields and no
	 * password; pendingAction 4 replays it after registration. uploadingScore is set first, so
	 * cancelling before the answer asks for confirmation. It always returns true, and exceptions
	 * from dispatch are only printed.
	 */
	public final boolean submitScore(String score, String currentGateId,
                                                        String currentGateDesc, String allGateNum) {
		RequestData request = new RequestData();
		this.uploadingScore = true;
		request.type = 0;
		if (ScreenManager.cache.containsKey("_uuid")
				&& ScreenManager.cache.containsKey("_sid") || registrationSent) {
			request.params = new Hashtable();
			if (ScreenManager.cache.get("_uid") == null) {
				request.params.put("_uid", "");
			} else {
				request.params.put("_uid", ScreenManager.cache.get("_uid"));
			}

			if (ScreenManager.cache.get("_sid") == null) {
				request.params.put("_sid", "");
			} else {
				request.params.put("_sid", ScreenManager.cache.get("_sid"));
			}

			request.params.put("_score", score);
			request.params.put("_curgateid", currentGateId);
			request.params.put("_curgatedesc", currentGateDesc);
			request.params.put("_allgatenum", allGateNum);
			request.action = 11;
		} else {
			request.action = 6;
			this.requestParams.put("_score", score);
			this.requestParams.put("_curgateid", currentGateId);
			this.requestParams.put("_curgatedesc", currentGateDesc);
			this.requestParams.put("_allgatenum", allGateNum);
			this.requestParams.put("gameid", new Integer(
					ScreenManager.gameId));
			this.requestParams.put("cpid", new Integer(ScreenManager.cpId));
			registrationSent = true;
		}

		try {
			this.dispatchRequest(request);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * True when curPageId is above 0; it is static because it reads only the static curPageId.
	 */
	private static boolean hasPreviousPage() {
		if (curPageId > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True when pages exist after curPageId, for example curPageId 1 in a history of 3; with an
	 * empty history and curPageId -1 it is false.
	 */
	private boolean hasNextPage() {
		if (curPageId < this.pageStack.size() - 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses the same gate as payCoins and sends action 15 with the goods id and quantity;
	 * pendingAction 3 replays it after registration.
	 */
	public final void submitGoods(String id, String quantity) {
		RequestData request = new RequestData();
		request.type = 0;
		if (ScreenManager.cache.containsKey("_uuid")
				&& ScreenManager.cache.containsKey("_sid") || registrationSent) {
			request.params = new Hashtable();
			if (ScreenManager.cache.get("_uid") == null) {
				request.params.put("_uid", "");
			} else {
				request.params.put("_uid", ScreenManager.cache.get("_uid"));
			}

			if (ScreenManager.cache.get("_sid") == null) {
				request.params.put("_sid", "");
			} else {
				request.params.put("_sid", ScreenManager.cache.get("_sid"));
			}

			if (ScreenManager.cache.get("_pwd") == null) {
				request.params.put("_pwd", "");
			} else {
				request.params.put("_pwd", ScreenManager.cache.get("_pwd"));
			}

			request.params.put("goodsid", id);
			request.params.put("qdcount", quantity);
			request.action = 15;
		} else {
			request.action = 6;
			this.requestParams.put("qdcount", quantity);
			this.requestParams.put("goodsid", id);
			this.requestParams.put("gameid", new Integer(ScreenManager.gameId));
			this.requestParams.put("cpid", new Integer(ScreenManager.cpId));
			registrationSent = true;
		}

		this.dispatchRequest(request);
	}

	/**
	 * Repaints the main canvas only while something other than ScreenManager.displayable is
	 * current; with no main canvas, or a null display, current screen or displayable, it does
	 * nothing.
	 */
	public final void repaintIfNeeded() {
		if (ScreenManager.mainCanvas == null) {
			return;
		}
		if (this.display != null && this.display.getCurrent() != null
                && ScreenManager.displayable != null && this.display.getCurrent() != ScreenManager.displayable) {
			ScreenManager.mainCanvas.repaint();
		}
	}

	/**
	 * Paints in layers: background and tiles, then the page, then the bottom bar with either the
	 * progress bar or the clock, then the soft key or prompt captions, then the open menu, and
	 * finally the prompt box on top. The clip is reset to the full screen after the page so the
	 * bar and overlays are not cut off.
	 */
	final void paintScreen(Graphics g) {
		g.setFont(AppUtils.font);
		g.setColor(ScreenManager.backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		ScreenManager.paintTiles(g, 0);
		if (this.renderer != null) {
			this.renderer.paint(g);
		}
		g.setClip(0, 0, screenWidth, screenHeight);

		// The progress bar is at most 112 pixels wide and centred: on a 240-pixel screen the width
		// is min(156, 112) = 112 and barX is (240 - 112) >> 1 = 64, because subtraction binds
		// tighter than the shift.
		int y = screenHeight - barHeight;
		int width = screenWidth - 84;
		int barLength = width > 112 ? 112 : width;
		int barX = screenWidth - barLength >> 1;
		drawBar(g, 0, y, screenWidth, barHeight);
		ScreenManager.paintTiles(g, 2);
		g.setColor(ScreenManager.barTextColor);

		if (progressState != 0) {
			g.setColor(268068);
			g.fillRect(barX, y + 2, barLength, AppUtils.font.getHeight());

			// The fill width scales with the percentage: 50% of 112 gives 56 pixels.
			ScreenManager.paintGradient(g, barX + 1, y + 2, progressPercent
					* barLength / 100, AppUtils.font.getHeight(), ScreenManager.progressGradient);
			g.setColor(ScreenManager.progressBorderColor);
			g.drawRect(barX, y + 2, barLength, AppUtils.font.getHeight());
			g.setColor(ScreenManager.barTextColor);
			g.drawString("连接中..." + progressPercent + "%",
					screenWidth >> 1, y + 5, Graphics.TOP | Graphics.HCENTER);
			g.setColor(ScreenManager.textColor);
			String message = null;
			// The status line depends on the action. Registration and location requests show the
			// generic connecting text, while actions 10 and 12 show their own text only while
			// zoneFlag is set.
			if (currentRequest.action != 6 && !currentRequest.isLocation) {
				if (currentRequest.action == 10 && zoneFlag) {
					message = "正在进入联网专区...";
				} else if (currentRequest.action == 11) {
					message = "正在连接中，请稍候...";
				} else if (currentRequest.action == 12 && zoneFlag) {
					message = "正在进入积分页面...";
				} else if (currentRequest.action == 14) {
					message = "正在请求金豆支付...";
				} else if (currentRequest.action == 15) {
					message = "正在请求Q币支付...";
				}
			} else {
                message = "正在连接中，请稍候...";
            }

			if (message != null) {
				g.drawString(message, screenWidth >> 1, y >> 1, Graphics.TOP | Graphics.HCENTER);
			}
		} else {
			g.setColor(ScreenManager.textColor);

			// Hour and minute are zero-padded, so 9:05 is drawn as "09 : 05".
			this.clock = Calendar.getInstance();
			int hour = this.clock.get(Calendar.HOUR_OF_DAY);
			int min = this.clock.get(Calendar.MINUTE);
			String time = "";
			time = hour < 10 ? "0" + hour : hour + "";
			time = time + " : ";
			if (min < 10) {
				time = time + "0" + min;
			} else {
				time = time + min;
			}

			g.drawString(time, screenWidth >> 1, y + 5, Graphics.TOP | Graphics.HCENTER);
		}

		if (this.promptVisible) {
			g.drawString(this.okLabel, 5, y + 3, Graphics.TOP | Graphics.LEFT);
			g.drawString(this.cancelLabel, screenWidth - 5, y + 3, Graphics.TOP | Graphics.RIGHT);
		} else {
			g.drawString(menuLabels[this.softLeftIndex], 5, y + 3, Graphics.TOP | Graphics.LEFT);
			g.drawString(menuLabels[this.softRightIndex], screenWidth - 5,
					y + 3, Graphics.TOP | Graphics.RIGHT);
			if (this.menuState == 1) {
				// The menu sits just above the bar, and its width is entry 0's text width plus 20;
				// every entry is drawn from x = 10.
				int menuHeight = barHeight * this.menuItems.length + 6;
				int menuWidth = AppUtils.font.stringWidth(this.menuItems[0]);
				this.drawMenu(g, menuWidth + 20, menuHeight, 0, y - menuHeight,
						menuWidth, this.menuItems, this.menuIndex);
			}
		}

		if (this.promptVisible) {
			this.drawPromptBox(g);
		}
	}

	/**
	 * The box sits directly above the bottom bar and grows with the line count: a 16-pixel font,
	 * two lines and a 22-pixel bar give (16 + 4) * 2 + 22 + 8 = 70 pixels, so the box starts at
	 * screenHeight - 92. A title strip barHeight tall holds the caption, and each following line
	 * takes the font height plus 4.
	 */
	private void drawPromptBox(Graphics g) {
		int height = (AppUtils.font.getHeight() + 4) * this.promptLines.length + barHeight + 8;
		int y = screenHeight - height - barHeight;
		g.setColor(731974);
		g.fillRect(0, y, screenWidth, height);
		ScreenManager.paintGradient(g, 0, y, screenWidth, barHeight, ScreenManager.promptTitleGradient);
		g.setColor(666180);
		g.drawRect(0, y, screenWidth - 1, height - 1);
		g.setColor(1924759);
		g.drawRect(1, y + 1, screenWidth - 3, height - 3);
		g.setColor(731972);
		g.drawLine(4, y + barHeight, screenWidth - 4, y + barHeight);
		g.setColor(1004935);
		g.drawLine(4, y + barHeight + 1, screenWidth - 4, y + barHeight + 1);
		y += 4;
		g.setColor(16750848);
		g.drawString("提示 :", 8, y, Graphics.TOP | Graphics.LEFT);
		y += barHeight;

		for (int i = 0; i < this.promptLines.length; i++) {
			g.drawString(this.promptLines[i], 8, y, Graphics.TOP | Graphics.LEFT);
			y += AppUtils.font.getHeight() + 4;
		}

	}

	/**
	 * Starts the progress display and queues the request on the communicator thread, so the answer
	 * comes back later through onSuccess or onError. For a request with neither url nor path the
	 * target is serverUrl, or a fixed default when that is empty; otherwise the url, or failing
	 * that the path, is appended to a fixed host. A null body is sent as GET and any other body as
	 * POST. It reads currentRequest, so callers must set that field first.
	 */
	private void sendRequest(byte[] postData, int index) {
		frameCount = 0;
		progressDone = false;
		progressState = 1;
		progressPhase = 1;
		this.menuState = 0;
		setSoftKeyLabels(0, 3);
		String requestUrl = null;

		if ((currentRequest.url.equals("")) && (currentRequest.path.equals("")) ) {
			if (serverUrl != null && !serverUrl.equals("")) {
				requestUrl = serverUrl;
            } else {
                requestUrl = "http://portal.example/sngame/svtdo2";
			}
		} else {
			String target = null;
			if (currentRequest.url.equals("")) {
				target = currentRequest.path;
			} else {
				target = currentRequest.url;
			}
            requestUrl = "http://portal.example" + target;
        }

		HttpRequest request = new HttpRequest(requestUrl, postData, this);
		if (postData == null) {
			request.setMethod("GET");
		} else {
			request.setMethod("POST");
		}

		this.communicator.enqueue(request);
	}

	/**
	 * Builds the request frame and returns it after passing it through AppUtils.encrypt. It
	 * returns null when the request or its serialized parameters are null, or when the written
	 * length does not match the computed one. The endpoint text is cut to 32 bytes, and the uuid
	 * comes from the cache, empty if absent.
	 */
	private static byte[] encodePacket(RequestData request) {
		if (request == null) {
			return null;
		} else {
			byte[] paramData = AppUtils.serializeMap(request.params);
			if (paramData == null) {
				return null;
			} else {
				byte[] textBytes = AppUtils.toUtf8Bytes(ScreenManager.endpointText);
				int textLen = textBytes.length;
				if (textLen > 32) {
					textLen = 32;
				}

				String uuid = "";
				if (ScreenManager.cache.containsKey("_uuid")) {
					uuid = (String) ScreenManager.cache.get("_uuid");
				}

				byte[] uuidBytes = new byte[0];

				try {
					uuidBytes = uuid.getBytes("UTF-8");
				} catch (Exception e) {
					try {
						uuidBytes = uuid.getBytes("utf-8");
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					e.printStackTrace();
				}

				// 0x02, length, header, text, uuid, reserved, action, params, 0x03
				int totalLength = 21 + textLen + 2 + uuidBytes.length + 4 + 2 + paramData.length + 1;
				short actionCode = request.action;
				byte[] requestData = new byte[totalLength];
				int index = 1;
				requestData[0] = 2;
				// The frame length is written at offset 1 and counts both marker bytes.
				AppUtils.writeInt(requestData, index, totalLength);
				index += 4;
				AppUtils.writeShort(requestData, index, (short)100);
				index += 2;
				AppUtils.writeInt(requestData, index, 3L);
				index += 4;
				AppUtils.writeInt(requestData, index, ScreenManager.cpId);
				index += 4;
				AppUtils.writeInt(requestData, index, ScreenManager.gameId);

				index += 4;
				AppUtils.writeShort(requestData, index, (short) textLen);
				index += 2;
				AppUtils.copyBytes(requestData, index, textBytes, textLen);
				index += textLen;
				AppUtils.writeShort(requestData, index, (short) uuidBytes.length);
				index += 2;
				AppUtils.copyBytes(requestData, index, uuidBytes, uuidBytes.length);
				index += uuidBytes.length;
				AppUtils.writeInt(requestData, index, 0L);
				index += 4;
				AppUtils.writeShort(requestData, index, actionCode);
				index += 2;
				AppUtils.copyBytes(requestData, index, paramData, paramData.length);
				index += paramData.length;
				requestData[index] = 3;
				// After the end marker is written, index + 1 must equal the computed length, for
				// example 125 + 1 = 126.
				if (totalLength == index + 1) {
					return AppUtils.encrypt(requestData);
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * Only a cached _uuid is required here; there is no _sid check. The direct request lists the
	 * _uid and _sid key names in keys instead of carrying values in params, and uses action 10.
	 * Without a cached _uuid, and before any registration, it sends action 6 first, and
	 * pendingAction 1 brings this call back. loadingFlag is raised only on the direct path.
	 */
	final void requestZoneHome() {
		RequestData requestData = new RequestData();
		requestData.type = 0;
		if (ScreenManager.cache.containsKey("_uuid") || registrationSent) {
			if (requestData.keys == null) {
				requestData.keys = new Vector();
			}

			if (!requestData.keys.contains("_uid")) {
				requestData.keys.addElement("_uid");
			}

			if (!requestData.keys.contains("_sid")) {
				requestData.keys.addElement("_sid");
			}

			requestData.action = 10;
			loadingFlag = true;
		} else {
			requestData.action = 6;
			registrationSent = true;
		}

		this.dispatchRequest(requestData);
	}

	/**
	 * Follows the same pattern as requestZoneHome with action 19. The registration path also
	 * stores the current game and cp ids so handleResponse can point ForumFacade at them, and
	 * pendingAction 5 replays this call.
	 */
	final void requestUpload() {
		RequestData requestData = new RequestData();
		requestData.type = 0;
		if (ScreenManager.cache.containsKey("_uuid") || registrationSent) {
			if (requestData.keys == null) {
				requestData.keys = new Vector();
			}

			if (!requestData.keys.contains("_uid")) {
				requestData.keys.addElement("_uid");
			}

			if (!requestData.keys.contains("_sid")) {
				requestData.keys.addElement("_sid");
			}

			requestData.action = 19;
			loadingFlag = true;
		} else {
			requestData.action = 6;
			registrationSent = true;
			this.requestParams.put("gameid", new Integer(ScreenManager.gameId));
			this.requestParams.put("cpid", new Integer(ScreenManager.cpId));
		}

		try {
			this.dispatchRequest(requestData);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Follows the same pattern with action 12, and pendingAction 6 replays it after registration.
	 */
	final void requestScorePage() {
		RequestData requestData = new RequestData();
		requestData.type = 0;
		if (ScreenManager.cache.containsKey("_uuid") || registrationSent) {
			if (requestData.keys == null) {
				requestData.keys = new Vector();
			}

			if (!requestData.keys.contains("_uid")) {
				requestData.keys.addElement("_uid");
			}

			if (!requestData.keys.contains("_sid")) {
				requestData.keys.addElement("_sid");
			}

			requestData.action = 12;
			loadingFlag = true;
		} else {
			requestData.action = 6;
			registrationSent = true;
			this.requestParams.put("gameid", new Integer(ScreenManager.gameId));
			this.requestParams.put("cpid", new Integer(ScreenManager.cpId));
		}

		try {
			this.dispatchRequest(requestData);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows a message as a synthetic one-item text page through the normal response path, then
	 * returns to idle. A null message uses the default network-interruption text in a three-slot
	 * array whose later slots stay null. pendingAction is cleared before handleResponse so that,
	 * if the failed request was a registration, no deferred call is replayed.
	 */
	private void showMessage(byte messageType, String errorMessage) {
		Hashtable[] tables = null;
		if (errorMessage == null) {
			tables = new Hashtable[3];
			tables[0] = new Hashtable();
			tables[0].put("tpp", "text");
			tables[0].put("va", "尊敬的用户，可能由于网络问题，连接暂时中断，请重试");
		} else {
			tables = new Hashtable[1];
			tables[0] = new Hashtable();
			tables[0].put("tpp", "text");
			tables[0].put("va", errorMessage);
		}

		this.responseTables = tables;
		pendingAction = -1;
		this.handleResponse(this.responseTables);
		progressState = 0;
		progressPhase = 0;
	}

	private void setSoftKeyLabels(int softLeftIndex, int softRightIndex) {
		this.softLeftIndex = softLeftIndex;
		this.softRightIndex = softRightIndex;
	}

	/**
	 * Fills the menu box and draws its borders, then each entry. The selected entry gets a
	 * gradient bar barHeight tall at its row, and Forward (entry 2) is greyed when there is no
	 * next page, even when selected.
	 */
	private void drawMenu(Graphics g, int width, int height, int x, int y,
						  int stringLength, String[] items, int selectedIndex) {
		g.setColor(ScreenManager.menuColor);

		g.fillRect(0, y, width, height);
		g.setColor(534079);
		g.drawRect(0, y, width - 1, height - 1);
		g.setColor(ScreenManager.menuBorderColor);
		g.drawRect(1, y + 1, width - 3, height - 3);
		g.setColor(1991325);
		g.drawRect(1, y + 1, width - 3, height - 3);

		for (int i = 0; i < items.length; i++) {
			if (i == selectedIndex) {
				ScreenManager.paintGradient(g, 3, y + 2 + barHeight * i, width - 7, barHeight, ScreenManager.selectionGradient);
				g.setColor(ScreenManager.selectedMenuTextColor);
			} else {
				g.setColor(ScreenManager.menuTextColor);
			}

			if (i == 2 && !hasNextPage()) {
				g.setColor(9803157);
			}

			g.drawString(items[i], width - stringLength >> 1, y + 4 + barHeight * i, Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * Advances the bar one frame per call. While a request runs, the percentage climbs by one
	 * every 8 calls and stops at 90. Once progressDone is set it jumps 15 per call, so 42 becomes
	 * 57, 72, 87 and then 100 after clamping. At 100, with a built page, a non-location request, a
	 * main canvas and allowRefresh, it shows the main canvas and resets all progress state.
	 */
	public final void tick() {
		if (progressState == 1) {
			if (progressPercent < 90) {
				if (progressTicks++ % 8 == 0) {
					++progressPercent;
				}
			}
		}

		if (progressPhase > 0) {
			if (progressDone) {
				progressPercent += 15;
				if (progressPercent > 100) {
					progressPercent = 100;
				}
			}

			if (progressPercent == 100 && this.responseReady && !currentRequest.isLocation
					&& ScreenManager.mainCanvas != null && allowRefresh) {
				ScreenManager.display.setCurrent(ScreenManager.mainCanvas);
				progressPhase = 0;
				progressState = 0;
				this.menuState = 0;
				progressPercent = 0;
				progressTicks = 0;
				progressDone = false;
				if (zoneFlag) {
					zoneFlag = false;
				}
				setSoftKeyLabels(0, hasPreviousPage() ? 5 : 6);
			}

		}
	}

	/**
	 * The right key closes an open menu, asks before abandoning a score upload, or cancels the
	 * queued request and shows a cancellation page. In that last case it removes the page at
	 * curPageId from the history and steps back one; with no earlier page, the right key loses its
	 * Back caption instead. The left key opens the menu, or closes it from Select, as handleKey
	 * does, but keeps Cancel on the right key.
	 */
	private void handleCancel(int key) {
		if (key == 7) {
			if (this.menuState == 1) {
				switch (this.softRightIndex) {
				case 3:
					this.menuState = 0;
					setSoftKeyLabels(0, 3);
					break;
				}

			} else if (this.uploadingScore) {
				this.showPrompt(1, "你确定要取消上传积分吗?");
			} else {
				this.communicator.cancel();
				progressPercent = 0;
				progressTicks = 0;
				progressDone = false;
				this.showMessage((byte) 2, "连接已经取消，请从菜单选择返回游戏或选择专区首页再次重新进入！");
				this.menuState = 0;
				if (curPageId > 0 && curPageId < this.pageStack.size()) {
					this.pageStack.removeElementAt(curPageId);
					--curPageId;
				} else {
					setSoftKeyLabels(0, 6);
				}
			}
		} else if (key == 6) {
			switch (this.softLeftIndex) {
			case 0:
				this.menuIndex = 0;
				if (ScreenManager.cache != null
						&& ScreenManager.cache.get("_uid") != null) {
					this.loggedIn = true;
					this.menuItems[4] = "5.退出登录";
				} else {
					this.loggedIn = false;
					this.menuItems[4] = "5.QQ登录";
				}

				this.menuState = 1;
				setSoftKeyLabels(1, 3);
				break;
			case 1:
				this.menuState = 0;
				setSoftKeyLabels(0, 3);
			}
		}

	}

	/**
	 * Runs the entry at menuIndex, unless a score upload is running, in which case it asks for
	 * confirmation. Refresh re-prepares, re-encodes and resends the current page's stored request.
	 * Forward redraws the next stored page without a network call. Help and login fetch fixed
	 * pages only while responseTables is set. Log out asks first. The last entry closes the zone
	 * with exitFlag set. The menu is always closed afterwards.
	 */
	private void selectMenuItem() {
		if (zoneFlag) {
			this.renderer.reset();
		}

		if (this.uploadingScore) {
			this.showPrompt(1, "你确定要取消上传积分吗?");
		} else {
			switch (this.menuIndex) {
			case 0:
				this.requestZoneHome();
				this.menuState = 0;
				setSoftKeyLabels(0, hasPreviousPage() ? 5 : 3);
				break;
			case 1:
				if (curPageId >= 0 && curPageId < this.pageStack.size()) {
					currentRequest = ((PageEntry) this.pageStack
							.elementAt(curPageId)).data;
				}

				if (currentRequest != null) {
					currentRequest.prepare();
					byte[] postData = encodePacket(currentRequest);

					this.sendRequest(postData, 1);
				}

				this.menuState = 0;
				setSoftKeyLabels(0, hasPreviousPage() ? 5 : 6);
				break;
			case 2:
				if (curPageId < this.pageStack.size() - 1) {
					++curPageId;
					this.handleResponse(((PageEntry) this.pageStack.elementAt(curPageId)).tables);
				}

				this.menuState = 0;
				setSoftKeyLabels(0, hasPreviousPage() ? 5 : 6);
				break;
			case 3:
				if (this.responseTables != null && this.renderer != null) {
					RequestData info = new RequestData();
					info.url = "/sngame/xml/help.xml";
					info.action = 1;
					this.dispatchRequest(info);
				}

				this.menuState = 0;
				setSoftKeyLabels(0, hasPreviousPage() ? 5 : 6);
				break;
			case 4:
				if (this.loggedIn) {
					this.showPrompt(0, "你确定要注销当前的号码吗?");
				} else if (this.responseTables != null && this.renderer != null) {
					RequestData info = new RequestData();
					info.url = "/sngame/xml/login.xml";
					info.action = 1;
					this.dispatchRequest(info);
				}

				setSoftKeyLabels(0, hasPreviousPage() ? 5 : 6);
				break;
			case 5:
				this.exitFlag = true;
				this.closeSession();
			}
		}

		this.menuState = 0;
	}

	/**
	 * Tears down the zone. It saves the cache, blanking respCode and msg first when leaving
	 * through the menu, then clears the renderer, the history and the TextBox screen, stops the
	 * communicator, clears the main canvas, and returns the display to ScreenManager.displayable.
	 * The renderer is left null afterwards.
	 */
	final void closeSession() {
		loadingFlag = false;
		if (this.exitFlag) {
			ScreenManager.cache.remove("respCode");
			ScreenManager.cache.remove("msg");
			ScreenManager.cache.put("respCode", "");
			ScreenManager.cache.put("msg", "");
			this.exitFlag = false;
		}

		AppUtils.saveRecord(AppUtils.serializeMap(ScreenManager.cache));

		try {
			this.renderer.clearAll(true);
			this.renderer = null;
			this.responseTables = null;
			this.savedDisplayable = null;
			if (this.pageStack.size() > 0) {
				this.pageStack.removeAllElements();
				// curPageId is static, so resetting it here keeps a stale index from carrying over
				// to the next screen.
				curPageId = -1;
			}

			this.communicator.stop();
			ScreenManager.busy = false;
			ScreenManager.mainCanvas = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.display.setCurrent(ScreenManager.displayable);
	}

	/**
	 * OK copies the TextBox text into the edited item and into inputText; both OK and Back restore
	 * the saved screen in full-screen mode and forget the item. The instanceof test is false when
	 * no item is set.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			if (this.currentItem instanceof ButtonWidget) {
				this.currentItem.setText(this.inputBox.getString());
				inputText = this.inputBox.getString();
				this.inputBox = null;
			}

			this.display.setCurrent(this.savedDisplayable);
			ScreenManager.mainCanvas.setFullScreenMode(true);
			this.currentItem = null;
			this.savedDisplayable = null;
		} else if (command == backCommand) {
			this.display.setCurrent(this.savedDisplayable);
			ScreenManager.mainCanvas.setFullScreenMode(true);
			this.currentItem = null;
			this.savedDisplayable = null;
		}

	}

	/**
	 * Draws the bar from the top down: one dark line, then a row with pairs of edge pixels
	 * coloured from barEdgeGradient at both ends, then one full-width line for each barGradient
	 * entry from the second onward, and finally a solid fill for the rest of the height.
	 * Everything is drawn from x = 0. With a 22-pixel bar and a 6-entry barGradient, the fill
	 * covers the last 15 rows.
	 */
	public static void drawBar(Graphics g, int x, int y, int width, int height) {
		int lineOffset = 0;
		g.setColor(202277);
		g.drawLine(0, y, width, y);
		lineOffset++;

		for (int i = 0; i < ScreenManager.barEdgeGradient.length; ++i) {
			g.setColor(ScreenManager.barEdgeGradient[i]);
			g.drawLine(i << 1, y + 1, (i << 1) + 1, y + 1);
			g.drawLine(width - (i << 1) - 1, y + 1, width - (i << 1) - 2, y + 1);
		}

		lineOffset++;

		for (int i = 1; i < ScreenManager.barGradient.length; ++i) {
			g.setColor(ScreenManager.barGradient[i]);
			g.drawLine(0, y + lineOffset, width, y + lineOffset);
			++lineOffset;
		}

		g.setColor(70433);
		g.fillRect(0, y + lineOffset, width, height - lineOffset);
	}

	/**
	 * Parses the body into tables and builds the page; the page is recorded in history only when
	 * handleResponse returns 1 and the request is not a location. An empty body shows the
	 * busy-server message and returns early, so progress then ends through showMessage instead of
	 * here.
	 */
	public final void onSuccess(HttpRequest request) {
		RequestData answered = currentRequest;
		this.responseTables = null;
		byte[] responseData = request.getBody();
		if (responseData == null) {
			this.showMessage((byte) 2, "服务器繁忙,无法获取数据,请稍候再试!");
			return;
		} else {
			this.responseTables = AppUtils.parseXmlItems(responseData);
            if(1 == this.handleResponse(this.responseTables)){
                try {
                    if (this.responseTables != null && !currentRequest.isLocation) {
                        currentPage = new PageEntry(this.responseTables,
                                pageCounter++, currentRequest);
                        int pagesize = this.pageStack.size();
                        // Opening a page from the middle of the history first drops every later
                        // page: with five pages and curPageId 2, pages 4 and 3 are removed.
                        if (curPageId != pagesize - 1) {
                            int index = pagesize;

                            while (index > curPageId + 1) {
                                this.pageStack.removeElementAt(index - 1);
                                --index;
                            }
                        }

                        // The history holds five pages. Below that, the page is appended and
                        // curPageId advances. At five, the oldest page is removed and the new one
                        // is inserted at curPageId, which already points at the last slot.
                        if (this.pageStack.size() < 5) {
                            ++curPageId;
                            this.pageStack.addElement(currentPage);
                        } else {
                            this.pageStack.removeElementAt(0);
                            this.pageStack.insertElementAt(currentPage,
                                    curPageId);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
		}

		// The location flag lasts for one answer; clearing it lets tick leave the progress screen
		// on later answers.
		currentRequest.isLocation = false;
		allowRefresh = true;
		// A request the answer started (after a registration, or a location) is still in flight.
		if (currentRequest == answered) {
			progressDone = true;
			this.uploadingScore = false;
		}
		this.promptVisible = false;
	}

	/**
	 * A tagged failure shows the tag, the error message and the state together. An untagged
	 * failure at or above the limit changes nothing, so the progress bar stays as it is.
	 */
	public final void onError(HttpRequest request) {
        final String tag = request.getTag();
        if (tag.length() > 0) {
            this.showMessage((byte) 2,
                    tag + request.getErrorMessage() + request.state);
        } else if (request.state < 16777216) {
            // an HTTP error or an over-size answer, which set no tag: the network message
            this.showMessage((byte) 2, null);
        }
	}

	/**
	 * Variant that takes explicit ids. On the direct path it points ForumFacade at those ids with
	 * empty endpoint text before dispatching; on the registration path it stores them for the
	 * replay.
	 */
	final void requestUpload(int gameId, int cpId) {
		RequestData requestData = new RequestData();
		requestData.type = 0;
		if (ScreenManager.cache.containsKey("_uuid") || registrationSent) {
			if (requestData.keys == null) {
				requestData.keys = new Vector();
			}

			if (!requestData.keys.contains("_uid")) {
				requestData.keys.addElement("_uid");
			}

			if (!requestData.keys.contains("_sid")) {
				requestData.keys.addElement("_sid");
			}

			requestData.action = 19;
			ForumFacade.setEndpoint(gameId, cpId, "");
			loadingFlag = true;
		} else {
			requestData.action = 6;
			registrationSent = true;
			this.requestParams.put("gameid", new Integer(gameId));
			this.requestParams.put("cpid", new Integer(cpId));
		}

		try {
			this.dispatchRequest(requestData);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same variant pattern for the score page: the given ids go to ForumFacade on the direct path,
	 * or into requestParams on the registration path.
	 */
	final void requestScorePage(int gameId, int cpId) {
		RequestData requestData = new RequestData();
		requestData.type = 0;
		if (ScreenManager.cache.containsKey("_uuid") || registrationSent) {
			if (requestData.keys == null) {
				requestData.keys = new Vector();
			}

			if (!requestData.keys.contains("_uid")) {
				requestData.keys.addElement("_uid");
			}

			if (!requestData.keys.contains("_sid")) {
				requestData.keys.addElement("_sid");
			}

			requestData.action = 12;
			ForumFacade.setEndpoint(gameId, cpId, "");
			loadingFlag = true;
		} else {
			requestData.action = 6;
			registrationSent = true;
			this.requestParams.put("gameid", new Integer(gameId));
			this.requestParams.put("cpid", new Integer(cpId));
		}

		try {
			this.dispatchRequest(requestData);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Like submitGoods, but it points ForumFacade at the given ids before sending action 15, and
	 * stores those ids rather than ScreenManager's for the replay.
	 */
	public final void submitGoods(String id, String quantity,int gameId,int cpId) {
		RequestData request = new RequestData();
		request.type = 0;
		if (ScreenManager.cache.containsKey("_uuid")
				&& ScreenManager.cache.containsKey("_sid") || registrationSent) {
			request.params = new Hashtable();
			if (ScreenManager.cache.get("_uid") == null) {
				request.params.put("_uid", "");
			} else {
				request.params.put("_uid", ScreenManager.cache.get("_uid"));
			}

			if (ScreenManager.cache.get("_sid") == null) {
				request.params.put("_sid", "");
			} else {
				request.params.put("_sid", ScreenManager.cache.get("_sid"));
			}

			if (ScreenManager.cache.get("_pwd") == null) {
				request.params.put("_pwd", "");
			} else {
				request.params.put("_pwd", ScreenManager.cache.get("_pwd"));
			}

			request.params.put("goodsid", id);
			request.params.put("qdcount", quantity);
			ForumFacade.setEndpoint(gameId,cpId, "");
			request.action = 15;
		} else {
			request.action = 6;
			this.requestParams.put("qdcount", quantity);
			this.requestParams.put("goodsid", id);
			this.requestParams.put("gameid", new Integer(gameId));
			this.requestParams.put("cpid", new Integer(cpId));
			registrationSent = true;
		}

		this.dispatchRequest(request);
	}

	/**
	 * Unlike the four-argument form, the direct path here needs only a cached _uuid, not _sid, and
	 * it points ForumFacade at the given ids before sending action 11.
	 */
	public final boolean submitScore(String score, String currentGateId,
                                                        String currentGateDesc, String allGateNum,int gameId,int cpId) {
		RequestData request = new RequestData();
		this.uploadingScore = true;
		request.type = 0;
		if (ScreenManager.cache.containsKey("_uuid") || registrationSent) {
			request.params = new Hashtable();
			if (ScreenManager.cache.get("_uid") == null) {
				request.params.put("_uid", "");
			} else {
				request.params.put("_uid", ScreenManager.cache.get("_uid"));
			}

			if (ScreenManager.cache.get("_sid") == null) {
				request.params.put("_sid", "");
			} else {
				request.params.put("_sid", ScreenManager.cache.get("_sid"));
			}

			request.params.put("_score", score);
			request.params.put("_curgateid", currentGateId);
			request.params.put("_curgatedesc", currentGateDesc);
			request.params.put("_allgatenum", allGateNum);

			ForumFacade.setEndpoint(gameId, cpId, "");
			request.action = 11;
		} else {
			request.action = 6;
			this.requestParams.put("_score", score);
			this.requestParams.put("_curgateid", currentGateId);
			this.requestParams.put("_curgatedesc", currentGateDesc);
			this.requestParams.put("_allgatenum", allGateNum);
			this.requestParams.put("gameid", new Integer(gameId));
			this.requestParams.put("cpid", new Integer(cpId));
			registrationSent = true;
		}

		try {
			this.dispatchRequest(request);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}
}

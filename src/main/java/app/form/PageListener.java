package app.form;

/**
 * Implemented by the game: told when a visit ends on a bg element, whose outcome then reads from
 * ForumFacade.getResponseStatus().
 */
public interface PageListener {
    void onResult(boolean finished);
}

package it.lannorio.localnews.DataBase;

/**
 * This class manages user authentication.
 * <p>
 *     In this version it always returns false for isLoggedIn() so the user can't login.
 * </p>
 */
public class LoginManager {
    public static LoginManager instance;

    /**
     * Gets the instance of the LoginManager class.
     * @return The LoginManager instance.
     */
    public static LoginManager getInstance() {
        // Created on the first call and then reused. isLoggedIn() keeps no state, so every
        // instance gives the same answer.
        if(instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Always returns false for logged in.
     * @return False.
     */
    public boolean isLoggedIn() { return false; }
}

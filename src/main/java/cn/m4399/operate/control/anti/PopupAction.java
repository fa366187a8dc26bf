/*
 * Names what a popup button does and maps action key strings onto those actions.
 */
package cn.m4399.operate.control.anti;

/**
 * the action of the popup view.
 */
public enum PopupAction {
    EXIT_GAME, IMPROVE_INFO, SWITCH_ACCOUNT, CLOSE_POPUP;

    public static PopupAction fromKey(String action) {
        // Unknown keys fall back to CLOSE_POPUP; a null key throws NullPointerException in the
        // string switch.
        switch (action) {
            case "exit_game":
                return EXIT_GAME;
            case "wssfxx":
                return IMPROVE_INFO;
            case "switch_account":
                return SWITCH_ACCOUNT;
            default:
                return CLOSE_POPUP;
        }
    }
}

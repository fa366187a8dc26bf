/*
 * Turns the numeric code of a heartbeat reply into a named case, so callers switch on the enum
 * instead of raw numbers.
 */
package cn.m4399.operate.control.anti;

/**
 * The heartbeat's result codes, from the body's code field. JSON_ERR and NETWORK_ERR are the
 * client's own (no reply to read).
 */
public enum ResultCode {
    // A plain reply: only interval and token are read.
    OK(200),
    /**
     * The server's own failures of the request; fromCode gives these their case, not OK.
     */
    ARG_ERR(400),
    TOKEN_ERR(401),
    SERVER_ERR(500),
    // Play-time limits do not apply to this user.
    ANTI_DISABLE(701),
    // A reminder to show (dialog and/or bubble).
    ANTI_CD_TOAST(702),
    // Play time is nearly up: count down to the final dialog.
    ANTI_CD10(703),
    // No more play now.
    ANTI_NOGAME(704),
    JSON_ERR(-1),
    NETWORK_ERR(-2);

    private final int code;

    ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Any code not listed counts as a plain reply.
     */
    public static ResultCode fromCode(int code) {
        // A linear scan of values() in declaration order; since no two cases share a code, the
        // first match is the only one, e.g. 703 gives ANTI_CD10.
        for (ResultCode c : values()) {
            if (c.code == code) {
                return c;
            }
        }
        return OK;
    }
}

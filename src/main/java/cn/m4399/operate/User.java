/*
 * Plain value object that carries a user's account fields to the host. It is filled only through
 * the full constructor; uid and state have getters, and toString prints every field.
 */
package cn.m4399.operate;

/**
 * The signed-in user, as handed to the host game.
 */
public class User {
    private String uid;
    private String suid;
    private String userName;
    private String nick;
    private String state;
    private boolean activated;
    /**
     * phoneBound is an int while idChecked is a boolean; the numeric bind state is passed through
     * unchanged.
     */
    private int phoneBound;
    private boolean idChecked;
    private String bindedPhone;
    private int vipState;
    private boolean idCheckedReal;
    private int idcardState;
    private boolean idcardEditable;

    /**
     * Leaves all strings null and all flags false or 0, so getUid and getState return null.
     */
    public User() {
    }

    public User(String uid, String suid, String userName, String nick, String state, boolean activated,
                int phoneBound, boolean idChecked, String bindedPhone, int vipState, boolean idCheckedReal,
                int idcardState, boolean idcardEditable) {
        this.uid = uid;
        this.suid = suid;
        this.userName = userName;
        this.nick = nick;
        this.state = state;
        this.activated = activated;
        this.phoneBound = phoneBound;
        this.idChecked = idChecked;
        this.bindedPhone = bindedPhone;
        this.vipState = vipState;
        this.idCheckedReal = idCheckedReal;
        this.idcardState = idcardState;
        this.idcardEditable = idcardEditable;
    }

    public String getUid() {
        return uid;
    }

    public String getState() {
        return state;
    }

    @Override
    public String toString() {
        // Prints every field, the bound phone number included, so logged output contains it.
        return "User: {uid: " + uid + ", suid: " + suid + ", userName: " + userName + ", nick: " + nick
                + ", state: " + state + ", activated: " + activated + ", phoneBound: " + phoneBound
                + ", idChecked: " + idChecked + ", bindedPhone: " + bindedPhone + ", vipState: " + vipState
                + ", idCheckedReal: " + idCheckedReal + ", idcardState: " + idcardState
                + ", idcardEditable: " + idcardEditable + "}";
    }
}

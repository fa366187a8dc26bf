package cn.m4399.operate.control.anti;

public abstract class AntiController {

    public abstract void start();

    public abstract void destroy();

    public abstract void restart();

    // Other names the callers use: a login (before the user's fields change) and a completed
    // switch end the watch; a switch from the user centre or a new real-name state restarts it.
    public void onLogin() { destroy(); }
    public void reset() { destroy(); }
    public void update() { restart(); }
    public void refresh() { restart(); }

    public static AntiController create() {
        return new AntiControllerImpl();
    }

    /**
     * The day key acts as a marker: the first construction on a new day wipes all stored anti
     * data, then sets the marker to 1.
     */
    AntiController() {
        String todayKey = AntiUtils.todayKey();
        // Clear anti-addiction data if today's data not exists.
        if (AntiPreferences.getInt(todayKey) == 0) {
            AntiPreferences.clear();
            AntiPreferences.setInt(todayKey, 1);
        }
    }
}

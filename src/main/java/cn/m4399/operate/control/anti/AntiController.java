package cn.m4399.operate.control.anti;

public abstract class AntiController {

    public abstract void start();

    public abstract void destroy2();

    public abstract void restart();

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
            AntiPreferences.clear2();
            AntiPreferences.setInt(todayKey, 1);
        }
    }
}

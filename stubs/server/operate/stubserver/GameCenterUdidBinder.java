/*
 * Stand-in for the game-center app's udid service (action com.m4399.gamecenter.aidl.channel.service),
 * which is another program and not to be had here. A test or the example game registers it with
 * Robolectric for that intent. It hands the udid it was given to each registered callback when asked,
 * or never answers when given null (the SDK's timeout path).
 */
package operate.stubserver;

import android.os.RemoteException;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

import java.util.ArrayList;
import java.util.List;

public class GameCenterUdidBinder extends ITaskBinder.Stub {
    private final String udid;
    private final List<ISdkTaskCallback> callbacks = new ArrayList<>();

    public GameCenterUdidBinder(String udid) {
        this.udid = udid;
    }

    @Override
    public boolean isTaskRunning() {
        return false;
    }

    @Override
    public void stopRunningTask() {
    }

    @Override
    public synchronized void registerCallback(ISdkTaskCallback cb) {
        callbacks.add(cb);
    }

    @Override
    public synchronized void unregisterCallback(ISdkTaskCallback cb) {
        callbacks.remove(cb);
    }

    @Override
    public void getGameBoxUdId() throws RemoteException {
        if (udid == null) {
            return;
        }
        List<ISdkTaskCallback> targets;
        synchronized (this) {
            targets = new ArrayList<>(callbacks);
        }
        for (ISdkTaskCallback cb : targets) {
            cb.onGetUdId(udid);
        }
    }
}

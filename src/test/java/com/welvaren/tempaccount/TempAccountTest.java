/*
 * Tests fetching a device's temporary account through TempUserLoaderImpl and TempUserManager
 * against a local HTTP server whose endpoints each test configures. setUp starts the server,
 * points the SDK at it through a system property, and clears the manager's static instance. Each
 * test then writes the device id files, sets a game key, makes a request and waits in await while
 * the main looper runs. Events records every callback as a string, so whole sequences can be
 * compared at once, including the absence of a second or late callback.
 */
package com.welvaren.tempaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.welvaren.tempaccount.device.DeviceInfoStore;
import com.welvaren.tempaccount.device.SdkConfig;
import com.welvaren.tempaccount.impl.TempUserLoaderImpl;
import com.welvaren.tempaccount.util.ErrorCodeMapper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import operate.stubserver.StandInServer;
import operate.stubserver.TempAccountEndpoints;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TempAccountTest {

  private StandInServer server;
  private TempAccountEndpoints endpoints;
  private Context context;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the OS pick a free port, and baseUrl() then carries it.
    server = new StandInServer(0);
    TempAccountEndpoints.install(server);
    endpoints = TempAccountEndpoints.of(server);
    server.start();
    // The SDK takes the server address from this property. tearDown clears it so it does not leak
    // into other tests.
    System.setProperty("m4399.operate.server", server.baseUrl());
    context = RuntimeEnvironment.getApplication();
    TempUserManager.setDebugMode(false);
    // The manager outlives a test in Robolectric's sandbox, holding an earlier test's start
    java.lang.reflect.Field manager = TempUserManager.class.getDeclaredField("manager");
    manager.setAccessible(true);
    // The static field is set with a null target, and setting it to null drops the manager from an
    // earlier test.
    manager.set(null, null);
  }

  @After
  public void tearDown() {
    server.stop();
    System.clearProperty("m4399.operate.server");
  }

  /** Records each callback as text: "succeed" (the user is kept) or "failed <code> <msg>". */
  static final class Events implements OnGetTempUserCallBack {
    final List<String> list = new ArrayList<>();
    /**
     * This is set only by onSucceed, and it stays null when a success carries no user, as for a
     * device without id files.
     */
    TempUser user;

    public void onSucceed(TempUser user) {
      this.user = user;
      list.add("succeed");
    }

    public void onFailed(int resultCode, String msg) {
      list.add("failed " + resultCode + " " + msg);
    }

    public void onCancel() {
      list.add("cancel");
    }
  }

  /**
   * Polls for up to 5000 ms, running posted main-looper tasks every 10 ms, and stops at the first
   * recorded callback. The final idle() runs anything posted right after, so a stray second
   * callback would show up in the list.
   */
  private static Events await(Events events) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    while (events.list.isEmpty() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
    return events;
  }

  /** Writes this device's id files for the game, as the program that makes device ids does. */
  private void deviceFiles(String gameKey, String sydid, String key) {
    // The client id comes from the server's endpoints for this game key. The id files are then
    // saved with the given key, which is either this device's did or a key issued by the server.
    SdkConfig.clientId = endpoints.clientId(gameKey);
    new DeviceInfoStore(context).saveId(sydid, key);
  }

  /**
   * did comes from SdkConfig for this context, and tests use it as the local key.
   */
  private String did() {
    return SdkConfig.getInstance(context).did;
  }

  private Events request(String gameKey) throws InterruptedException {
    TempUserManager.setGameKey(gameKey);
    Events events = new Events();
    // 30000 ms is long enough that only the test that passes 2000 ms reaches a timeout.
    new TempUserLoaderImpl(context).getTempUser(30000L, events);
    return await(events);
  }

  @Test
  public void requestTempUserGivesTheTempAccountOfThisDevice() throws Exception {
    String suid = endpoints.addDevice("sydid-job");
    deviceFiles("game-job", "sydid-job", did());

    TempUserManager.setGameKey("game-job");
    Events events = new Events();
    TempUserManager.requestTempUser(context, 30000L, events);
    await(events);

    assertEquals("[succeed]", events.list.toString());
    assertEquals(suid, events.user.getSuid());
    // An unbound device gives a suid and an empty bound name.
    assertEquals("", events.user.getBindedName());
  }

  @Test
  public void deviceWithoutIdFilesHasNoTempUser() throws Exception {
    Events events = request("game-no-files");
    assertEquals("[succeed]", events.list.toString());
    assertNull(events.user);
    // With no id files the request ends before any temp_login call, and it succeeds with a null
    // user.
    assertEquals(0, server.hits("/oauth2/temp_login"));
  }

  @Test
  public void filesTheLocalKeyCannotOpenAreOpenedWithTheServersKey() throws Exception {
    String suid = endpoints.addDevice("sydid-net-key");
    // The files are saved with the server's key instead of did, so opening them takes exactly one
    // temp_key request.
    deviceFiles("game-net-key", "sydid-net-key", endpoints.sykey("game-net-key", did()));

    Events events = request("game-net-key");

    assertEquals("[succeed]", events.list.toString());
    assertEquals(suid, events.user.getSuid());
    assertEquals(1, server.hits("/service/verify/temp_key"));
  }

  @Test
  public void boundDeviceGivesOnlyTheBoundAccount() throws Exception {
    endpoints.addDevice("sydid-bound");
    endpoints.bindDevice("sydid-bound", "player-bound");
    deviceFiles("game-bound", "sydid-bound", did());

    Events events = request("game-bound");

    // the 104 answer also raises a login failure, which must not reach the host after the success
    assertEquals("[succeed]", events.list.toString());
    assertEquals("player-bound", events.user.getBindedName());
    // For a bound device the roles swap: the bound name is set and suid is empty.
    assertEquals("", events.user.getSuid());
  }

  @Test
  public void unknownDeviceIdFailsWithTheLoginResultCode() throws Exception {
    deviceFiles("game-unknown", "sydid-nobody", did());
    Events events = request("game-unknown");
    assertEquals("[failed " + ErrorCodeMapper.RESULT_LOGIN + " sydid设备没有对应帐号]", events.list.toString());
  }

  @Test
  public void withoutGameKeyNothingIsRequested() throws Exception {
    // An empty game key fails before any server call, with the not-initialized code.
    Events events = request("");
    assertEquals("[failed " + ErrorCodeMapper.RESULT_NOT_INITIALIZED + " should call init first]",
        events.list.toString());
    assertEquals(0, server.hits("/service/info/get_shouyou_game"));
  }

  @Test
  public void unreachableServerFailsWithTheNetworkResultCode() throws Exception {
    // The server is stopped first, so every request fails to connect.
    server.stop();
    Events events = request("game-offline");
    assertEquals("[failed " + ErrorCodeMapper.RESULT_NETWORK + " 网络错误]", events.list.toString());
  }

  @Test
  public void timeoutFailsOnceAndTheLateAnswerIsDropped() throws Exception {
    // This socket accepts connections (backlog 5) but never reads or answers, so the request hangs
    // until the 2000 ms timeout fires.
    ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    System.setProperty("m4399.operate.server", "http://127.0.0.1:" + silent.getLocalPort());
    TempUserManager.setGameKey("game-timeout");
    Events events = new Events();
    new TempUserLoaderImpl(context).getTempUser(2000L, events);

    // Advancing the looper clock by 2000 ms fires the timeout without waiting in real time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    assertEquals("[failed " + ErrorCodeMapper.RESULT_TIMEOUT + " it is timeout]", events.list.toString());

    silent.close();  // the pending request now fails; being cancelled, it reports nothing
    // About 300 ms of looper runs give a late failure the chance to be recorded, and the size
    // check expects that it was not.
    for (int i = 0; i < 30; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertEquals(1, events.list.size());
  }

  @Test
  public void secondCallWithinASecondOnlyTakesOverTheCallback() throws Exception {
    TempUserManager.setGameKey("game-busy");
    // One loader gets two calls back to back. The second replaces the first's callback, and the
    // game info request is still made only once.
    TempUserLoaderImpl manager = new TempUserLoaderImpl(context);
    Events first = new Events();
    Events second = new Events();
    manager.getTempUser(30000L, first);
    manager.getTempUser(30000L, second);
    await(second);

    assertEquals("[]", first.list.toString());
    assertEquals("[succeed]", second.list.toString());
    assertEquals(1, server.hits("/service/info/get_shouyou_game"));
  }
}

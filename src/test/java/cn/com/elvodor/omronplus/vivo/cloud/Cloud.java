package cn.com.elvodor.omronplus.vivo.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.store.SharedPrefUtil;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.model.TokenInfo;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import server.CloudServer;

/** Test side of the cloud: the stand-in server the "server" setting points at, fresh accounts, and waiting. */
public final class Cloud {
    private static final AtomicInteger serial = new AtomicInteger(100);

    public static CloudServer server() {
        try {
            return CloudServer.start();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** A new account with a unique login and phone, and a member of each given name. */
    public static CloudServer.Account account(String... members) {
        int n = serial.incrementAndGet();
        return server().addAccount("user" + n, "Passw0rd" + n, "13900000" + n, members);
    }

    /** Signs in with the app's own API client and stores what a login stores: tokens and the first member, whose id it returns. */
    public static String signIn(Context context, CloudServer.Account account) {
        cn.com.elvodor.omronplus.vivo.model.UserInfo user = new cn.com.elvodor.omronplus.vivo.model.UserInfo();
        user.setLoginId(account.loginId);
        user.setPassword(account.password);
        TokenInfo tokens = ObtarenUtils.apiService.getAccessToken(user).toBlocking().first().getResult();
        SharedPrefUtil.put(context, "ACCESS_TOKEN", tokens.getAccessToken());
        SharedPrefUtil.put(context, "REFRESH_TOKEN", tokens.getRefreshToken());
        SharedPrefUtil.put(context, "MEMBER_ID", account.members.get(0).get("id").getAsString());
        return account.members.get(0).get("id").getAsString();
    }

    /** Waits for the activity to start a screen of this type, skipping the screens it starts before it. */
    public static Intent awaitStarted(Activity activity, Class<?> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(type.getName())) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper until the condition holds, as the app's replies arrive on other threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

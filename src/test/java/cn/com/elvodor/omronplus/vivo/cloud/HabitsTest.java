package cn.com.elvodor.omronplus.vivo.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.dao.BpDbData;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexListActivity;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CloudServer;

/** The readings list with its habits: opened after the token's life it stays signed in; the first chip tap adds the day's habit, the next updates it. */
@RunWith(RobolectricTestRunner.class)
public class HabitsTest {

    private static List<JsonObject> habitsOf(String member, String day) {
        return Cloud.server().habits.values().stream().filter(h -> member.equals(h.get("memberId").getAsString()) && day.equals(h.get("recordDate").getAsString()))
                .collect(Collectors.toList());
    }

    @Test
    public void listOpenedAfterTheTokensLifeLoadsBothAndSecondChipOfADayUpdatesTheHabitTheFirstAdded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudServer.Account account = Cloud.account("Li");
        Cloud.signIn(app, account);
        String member = account.members.get(0).get("id").getAsString();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date()), yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
        BpDbData.createAndSave(member, "150", "95", "70", today + " 08:00:00");
        BpDbData.createAndSave(member, "140", "90", "68", yesterday + " 08:00:00");
        // yesterday's habit, kept from another phone
        JsonObject kept = new JsonObject();
        kept.addProperty("id", "1");
        kept.addProperty("memberId", member);
        kept.addProperty("recordDate", yesterday);
        kept.addProperty("flgSports", "1");
        Cloud.server().habits.put("1", kept);
        // the list opens after the access token's life: its sync and its habit load both refresh it
        Cloud.server().expireAccessTokens();
        AlvaNexListActivity list = Robolectric.buildActivity(AlvaNexListActivity.class).setup().get();
        Cloud.await(() -> list.loadingView.getVisibility() == View.GONE && list.adapter.items.size() == 2 && list.adapter.items.get(1).getHabitBean() != null);
        assertEquals(2, Cloud.server().readings.values().stream().filter(r -> member.equals(r.get("memberId").getAsString())).count());
        assertNull(shadowOf(app).getNextStartedActivity());

        // what a tap on the row's chips calls
        list.onItemViewClick(R.id.tv_drink, 0);
        // the next tap comes once the reply is in
        Cloud.await(() -> habitsOf(member, today).size() == 1 && list.adapter.items.get(0).getHabitBean().getId() > 0);
        list.onItemViewClick(R.id.tv_smoke, 0);
        Cloud.await(() -> habitsOf(member, today).get(0).get("flgSmoke").getAsString().equals("1"));

        assertEquals(1, habitsOf(member, today).size());
        assertEquals("1", habitsOf(member, today).get(0).get("flgDrink").getAsString());
    }
}

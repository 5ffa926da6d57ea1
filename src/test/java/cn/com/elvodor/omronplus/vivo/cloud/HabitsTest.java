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

/** The readings list with its habits: opened after the token's life it stays signed in; the first chip tap of a day adds its habit, the next updates it. */
@RunWith(RobolectricTestRunner.class)
public class HabitsTest {

    private static List<JsonObject> habitsOf(String member) {
        return Cloud.server().habits.values().stream().filter(h -> member.equals(h.get("memberId").getAsString())).collect(Collectors.toList());
    }

    @Test
    public void secondChipOfADayUpdatesTheHabitTheFirstAdded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudServer.Account account = Cloud.account("Li");
        String member = Cloud.signIn(app, account);
        BpDbData.createAndSave(member, "150", "95", "70", new SimpleDateFormat("yyyy-MM-dd 08:00:00").format(new Date()));
        AlvaNexListActivity list = Robolectric.buildActivity(AlvaNexListActivity.class).setup().get();
        // the list shows the day once its sync is done
        Cloud.await(() -> list.loadingView.getVisibility() == View.GONE && list.adapter.items.size() == 1);

        // what a tap on the row's chips calls
        list.onItemViewClick(R.id.tv_drink, 0);
        // the next tap comes once the reply is in
        Cloud.await(() -> habitsOf(member).size() == 1 && list.adapter.items.get(0).getHabitBean().getId() > 0);
        list.onItemViewClick(R.id.tv_smoke, 0);
        Cloud.await(() -> habitsOf(member).get(0).get("flgSmoke").getAsString().equals("1"));

        assertEquals(1, habitsOf(member).size());
        assertEquals("1", habitsOf(member).get(0).get("flgDrink").getAsString());
    }

    @Test
    public void listOpenedAfterTheTokensLifeStaysSignedInAndSyncsAndLoadsTheHabits() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudServer.Account account = Cloud.account("Li");
        String member = Cloud.signIn(app, account);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        BpDbData.createAndSave(member, "150", "95", "70", today + " 08:00:00");
        // the day's habit, kept from another phone
        JsonObject kept = new JsonObject();
        kept.addProperty("id", "1");
        kept.addProperty("memberId", member);
        kept.addProperty("recordDate", today);
        kept.addProperty("flgSports", "1");
        Cloud.server().habits.put("1", kept);
        // the list opens after the access token's life: its sync and its habit load both meet it and refresh it
        Cloud.server().expireAccessTokens();
        AlvaNexListActivity list = Robolectric.buildActivity(AlvaNexListActivity.class).setup().get();

        Cloud.await(() -> list.loadingView.getVisibility() == View.GONE && list.adapter.items.size() == 1 && list.adapter.items.get(0).getHabitBean() != null
                && Cloud.server().readings.values().stream().anyMatch(r -> member.equals(r.get("memberId").getAsString())));
        assertEquals(1, list.adapter.items.get(0).getHabitBean().getFlgSports());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

package cn.com.elvodor.omronplus.vivo.cloud;

import static org.junit.Assert.assertEquals;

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

/** The habit chips of a day in the readings list: the first tap adds the day's habit, the next updates it. */
@RunWith(RobolectricTestRunner.class)
public class HabitsTest {

    private static List<JsonObject> habitsOf(String member) {
        return Cloud.server().habits.values().stream().filter(h -> member.equals(h.get("memberId").getAsString())).collect(Collectors.toList());
    }

    @Test
    public void secondChipOfADayUpdatesTheHabitTheFirstAdded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudServer.Account account = Cloud.account("Li");
        Cloud.signIn(app, account);
        String member = account.members.get(0).get("id").getAsString();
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
}

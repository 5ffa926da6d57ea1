/*
 * Builds MemberChoiceActivity with two members, as a login hands them over, and checks that
 * confirming without a pick is refused. MemberInfo objects are made through their Parcelable
 * CREATOR from a Parcel holding id, name and photo in that order. After setup the main looper is
 * idled so the RecyclerView has bound its rows before they are counted.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.model.MemberInfo;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MemberChoiceActivityTest {

    /**
     * The write order has to match the order MemberInfo.CREATOR reads the fields, and
     * setDataPosition(0) rewinds the parcel so reading starts at the id.
     */
    private static MemberInfo member(String id, String name, String photo) {
        Parcel parcel = Parcel.obtain();
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeString(photo);
        parcel.setDataPosition(0);
        return MemberInfo.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void confirmingWithNoMemberPickedIsRefused() throws Exception {
        // the intent LoginMemberCallback builds for an account with two members
        ArrayList<MemberInfo> members = new ArrayList<>();
        members.add(member("101", "爸爸", "https://img.example/101.png"));
        members.add(member("102", "妈妈", "https://img.example/102.png"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberChoiceActivity.class);
        intent.putParcelableArrayListExtra("MemberInfoList", members);
        intent.putExtra("isFromLoginActivity", true);
        MemberChoiceActivity activity = Robolectric.buildActivity(MemberChoiceActivity.class, intent).setup().get();
        // Idling runs the queued main-thread work, so the list has child views by the time they
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.rv_member);
        // Each member gets a row in list order, so child 1 is the second member added.
        assertEquals(2, list.getChildCount());
        assertEquals("妈妈", ((TextView) list.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
        View confirm = activity.findViewById(R.id.tv_sure);
        // The confirm view starts disabled, yet performClick still reaches its handler, which
        // shows the toast and leaves the screen open.
        assertFalse(confirm.isEnabled());
        confirm.performClick();
        assertEquals("请选择一个成员", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}

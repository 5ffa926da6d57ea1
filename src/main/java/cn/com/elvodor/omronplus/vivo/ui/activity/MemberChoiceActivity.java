/*
 * Shows the members from the intent's MemberInfoList extra in a vertical list. selectedMember and
 * selectedIndex start empty (-1) and are public for the listeners that receive this activity. The
 * confirm button starts disabled, and only the item touch listener is handed a reference to it.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.alvanex.adapter.MemberChoiceAdapter;
import app.jalvolio.BaseActivity;
import app.ui.listener.MemberChoiceClick;
import app.ui.listener.MemberChoiceConfirmClickListener;
import app.ui.listener.MemberChoiceItemClick;

import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.model.MemberInfo;

/**
 * Lists the account's members (extra MemberInfoList). The confirm button is enabled once one is
 * picked and returns its id and photo as MemberId / MemberImage with RESULT_OK.
 */
public class MemberChoiceActivity extends BaseActivity {

    public MemberInfo selectedMember;
    public int selectedIndex = -1;
    public boolean fromLoginActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_choice);
        // false when the caller did not set the extra.
        fromLoginActivity = getIntent().getBooleanExtra("isFromLoginActivity", false);
        MemberChoiceAdapter adapter = new MemberChoiceAdapter();
        // Null when the extra is missing; the adapter is given the list as it is.
        adapter.members = getIntent().<MemberInfo>getParcelableArrayListExtra("MemberInfoList");
        View confirmView = findViewById(R.id.tv_sure);
        // Disabled until a selection is made, so confirming with no member chosen is not possible
        // from the start.
        confirmView.setEnabled(false);
        confirmView.setOnClickListener(new MemberChoiceConfirmClickListener(this));
        RecyclerView recyclerView = findViewById(R.id.rv_member);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new MemberChoiceItemClick(this, recyclerView, adapter, confirmView));
        recyclerView.setOnClickListener(new MemberChoiceClick(this));
    }
}

/*
 * Shows a member picker. Each MemberInfo gets a SelectableViewHolder with a circle-cropped photo,
 * the member's name and a check box. The caller assigns members and selectedId directly and must
 * call a notify method for the rows to redraw. A row is checked when its id equals selectedId; a
 * null or empty list yields no rows.
 */
package app.alvanex.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.card.animation.AppLog;
import app.viewholder.SelectableViewHolder;

import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.model.MemberInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public final class MemberChoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<MemberInfo> members;
    /**
     * Compared with TextUtils.equals, so a null selectedId checks only members whose id is also
     * null.
     */
    public String selectedId;

    private static final String TAG = "MemberChoiceAdapter";

    @Override
    public int getItemCount() {
        return members == null || members.isEmpty() ? 0 : members.size();
    }

    @Override
    public long getItemId(int position) {
        AppLog.info(TAG, "getItemId: position=" + position);
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // No click target is passed, so taps on rows are not routed through this adapter.
        return new SelectableViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_member, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SelectableViewHolder) {
            bindMembersView((SelectableViewHolder) holder, position);
        }
    }

    private void bindMembersView(@NonNull SelectableViewHolder holder, int position) {
        // Guards a list cleared after the count was taken, so the get call below never indexes an
        // empty or null list.
        if (members == null || members.isEmpty()) {
            return;
        }
        AppLog.info(TAG, "bindMemberView position : " + position);
        MemberInfo member = members.get(position);

        String photo = member.getPhoto();
        // Drawable request for the member's photo
        Glide.with(WidgetApplication.instance.getApplicationContext())
                .load(photo)
                .apply(new RequestOptions().transform(new CircleCrop()))
                .placeholder(R.drawable.ic_head)
                .error(R.drawable.ic_head)
                .into(holder.headView);
        holder.nameView.setText(member.getName());
        // The check state is set on every bind, so a recycled row never keeps a previous member's
        // check mark.
        holder.checkBox.setChecked(TextUtils.equals(member.getId(), selectedId));
    }
}

/*
 * Holds a detailed blood pressure record row: readings, date, a warning marker and six lifestyle
 * labels for medicine, sport, smoke, drink, sleep and eat. Taps on the root and on each label go
 * to the click target with that view's id. A long press on the root goes through
 * ItemLongClickListener. Touches on the root go to a CardTouchListener built on the one CardState
 * that all holders share.
 */
package app.viewholder;

import android.view.View;
import android.widget.TextView;

import app.card.animation.CardState;
import app.card.animation.CardTouchListener;

import cn.com.elvodor.omronplus.vivo.R;

import java.util.Objects;

public class RecordDetailViewHolder extends BaseViewHolder {
    public TextView dateView;
    public TextView systolicView;
    public TextView diastolicView;
    public TextView heartView;
    public TextView sportView;
    public TextView smokeView;
    public TextView drinkView;
    public TextView eatView;
    public TextView medicineView;
    public TextView sleepView;
    public TextView lastView;
    public View warnView;
    public View rootView;

    public RecordDetailViewHolder(View itemView, ItemClickTarget target, ItemLongClickTarget longClickTarget) {
        super(itemView, target);
        // Set before the long-click listener is bound; ItemLongClickListener reads it on each
        // press and only returns true while it is null.
        this.longClickTarget = longClickTarget;
        rootView = itemView.findViewById(R.id.root);
        warnView = itemView.findViewById(R.id.v_warn);
        heartView = itemView.findViewById(R.id.tv_hart);
        systolicView = itemView.findViewById(R.id.tv_alvanex_s);
        diastolicView = itemView.findViewById(R.id.tv_alvanex_d);
        dateView = itemView.findViewById(R.id.tv_date);
        medicineView = itemView.findViewById(R.id.tv_medicine);
        sportView = itemView.findViewById(R.id.tv_sport);
        smokeView = itemView.findViewById(R.id.tv_smoke);
        drinkView = itemView.findViewById(R.id.tv_drink);
        sleepView = itemView.findViewById(R.id.tv_sleep);
        eatView = itemView.findViewById(R.id.tv_eat);
        lastView = itemView.findViewById(R.id.tv_last);
        // Each view passes its own id, so the target can tell which one was tapped, for example
        // R.id.tv_sleep for the sleep label.
        bindClickListener(rootView, R.id.root);
        bindClickListener(medicineView, R.id.tv_medicine);
        bindClickListener(sportView, R.id.tv_sport);
        bindClickListener(smokeView, R.id.tv_smoke);
        bindClickListener(drinkView, R.id.tv_drink);
        bindClickListener(sleepView, R.id.tv_sleep);
        bindClickListener(eatView, R.id.tv_eat);
        rootView.setOnLongClickListener(new ItemLongClickListener(this));

        // Lazily create the shared card state (double-checked locking)
        if (CardState.instance == null) {
            synchronized (CardState.class) {
                if (CardState.instance == null) {
                    CardState.instance = new CardState();
                }
            }
        }
        // Read after the lazy creation, so every holder's touch listener gets the same CardState.
        CardState instance = CardState.instance;
        View root = rootView;
        Objects.requireNonNull(instance);
        root.setOnTouchListener(new CardTouchListener(instance));
    }
}

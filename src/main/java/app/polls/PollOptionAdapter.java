/*
 * Shows a poll question's answer options as a RecyclerView list and lets the user pick at most one
 * of them. Rows show either text or an image, depending on the option's type, plus a check icon
 * tinted by selection state. The option held in each row's tag is what the row's click handler
 * reads, so binding must run before clicks are handled. Each selection change is reported to the
 * ResponseCallback: the chosen option's id on select, or null on deselect. The whole list is then
 * redrawn so the previously selected row loses its check.
 */
package app.polls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.modules.voting.Option;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import localization.Translations;

import java.util.ArrayList;
import java.util.List;

public class PollOptionAdapter extends RecyclerView.Adapter<PollOptionAdapter.OptionViewHolder> {

    private List<Option> options = new ArrayList<>();
    private Context context;
    private ResponseCallback listener;
    /**
     * Tracks the option whose check is currently shown, so a new selection can clear it; it starts
     * as whichever option arrived already selected.
     */
    private Option selectedOption;

    public PollOptionAdapter(List<Option> option, Context context, FragmentActivity activity, ResponseCallback listener) {
        this.options = option;
        this.context = context;
        this.listener = listener;
        // If more than one option is already marked selected, the last one in list order wins.
        for (Option o : option) if (o.isSelected()) selectedOption = o;
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_question_item, parent, false);
        return new OptionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final OptionViewHolder holder, final int position) {
        Option option = options.get(position);
        // The click listener in OptionViewHolder reads the Option back from this tag, so each bind
        // must refresh it when a holder is recycled.
        holder.itemView.setTag(option);
        if(option.isSelected()){
            holder.checkBox.setImageDrawable(ViewUtils.tintDrawable(context,R.drawable.voting_option_check, Translations.getColor("actionImageOverlayColor")));
        }else{
            holder.checkBox.setImageDrawable(ViewUtils.tintDrawable(context, R.drawable.voting_option_uncheck, ContextCompat.getColor(context, R.color.dark_grey)));
        }
        // Any type other than "text", whatever its case, is treated as an image option.
        if(option.getType().equalsIgnoreCase("text")){
            holder.textOption.setVisibility(View.VISIBLE);
            holder.textOption.setText(option.getText());
            holder.imageOption.setVisibility(View.GONE);
        }else{
            holder.imageOption.setVisibility(View.VISIBLE);
            holder.imageOption.setContentDescription(Translations.getString("general_label_image"));
            holder.textOption.setVisibility(View.GONE);
            // With a null or empty URL no load is started, so a recycled holder may still show an
            // image from a previous bind.
            if(!StringUtils.isNullOrEmpty(option.getImageUrl())){
                ImageLoader.loadImage(option.getImageUrl(), holder.imageOption);
            }
        }
        holder.checkBox.setTag(option);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    public class OptionViewHolder extends RecyclerView.ViewHolder {
        private TextView textOption;
        private View itemView;
        private ImageView checkBox;
        private ImageView imageOption;
        /**
         * Declared as an inner, non-static class so it can use the adapter's context,
         * selectedOption and listener.
         */
        public OptionViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            checkBox = itemView.findViewById(R.id.image_view_checkbox);
            textOption = itemView.findViewById(R.id.text_view_option);
            imageOption = itemView.findViewById(R.id.image_view_option);
            // Starts as unchecked grey; onBindViewHolder replaces this with the state of the bound
            // option.
            checkBox.setImageDrawable(ViewUtils.tintDrawable(context,R.drawable.voting_option_uncheck, ContextCompat.getColor(context,R.color.grey)));
            itemView.setOnClickListener(new View.OnClickListener() {
                 @Override
                public void onClick(View v) {
                     Option option = (Option) v.getTag();
                     // Only one option can be selected at a time
                     if(selectedOption != null) {
                         if(selectedOption != option){
                             selectedOption.setSelected(false);
                         }
                     }
                     ImageView itemCheckbox = v.findViewById(R.id.image_view_checkbox);
                     // A click on the already selected option toggles it off and reports null, so
                     // the fragment treats the question as unanswered again.
                     if(option.isSelected()){
                         itemCheckbox.setImageDrawable(ViewUtils.tintDrawable(context, R.drawable.voting_option_uncheck, ContextCompat.getColor(context, R.color.grey)));
                         option.setSelected(false);
                         listener.onResult(null);
                     }else{
                         itemCheckbox.setImageDrawable(ViewUtils.tintDrawable(context, R.drawable.voting_option_check, Translations.getColor("actionImageOverlayColor")));
                         // The callback receives the id before the option's selected flag is set,
                         // so the listener must not rely on that flag.
                         listener.onResult(option.getId());
                         option.setSelected(true);
                         selectedOption = option;
                     }
                     // A full refresh is needed because the previously selected row's icon is not
                     // touched directly; only its model flag was cleared above.
                     notifyDataSetChanged();
                     itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            });

        }
    }
}

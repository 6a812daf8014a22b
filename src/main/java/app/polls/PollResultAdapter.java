/*
 * Binds poll options into result rows, each showing the option's text or image, its percentage
 * label and a bar tinted with the option's color. The list passed to the constructor is the one
 * displayed, and both getItemCount and binding read it directly. Each holder styles its percentage
 * label once when it is created, while binding parses the percentage string every time a row is
 * shown.
 */
package app.polls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class PollResultAdapter extends RecyclerView.Adapter<PollResultAdapter.PollResultViewHolder> {

    private List<Option> options = new ArrayList<>();

    public PollResultAdapter(List<Option> options, Context context, FragmentActivity activity) {

        this.options = options;

    }


    @Override
    public void onBindViewHolder(PollResultViewHolder holder, int position) {
        Option option = options.get(position);
        holder.percentageText.setText(option.getPercentage());

        // The percentage must be a number with an optional "%" sign, or parseFloat or parseInt
        // throws.
        String percentage = option.getPercentage().replace("%", "");

        float percentageFloat = 0;
        int percentageInt = 0;

        // Decimals are rounded for the bar: "42.6%" becomes 42.6 and then 43, while "0.4%" rounds
        // to 0, so its bar is hidden.
        if (percentage.contains(".")) {
            percentageFloat = Float.parseFloat(percentage);
        } else {
            percentageInt = Integer.parseInt(percentage);
        }

        if (percentageFloat > 0) {
            percentageInt = Math.round(percentageFloat);
        }

        // Both branches set the bar's visibility because recycled holders keep the previous row's
        // state.
        if (percentageInt > 0) {
            holder.percentageBar.setVisibility(View.VISIBLE);
            holder.percentageBar.setProgress(percentageInt);
        } else {
            holder.percentageBar.setVisibility(View.GONE);
        }

        int color = Color.BLACK;
        try {
            // A missing or unparsable color string leaves the bar black.
            color = Color.parseColor(option.getColor());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // SRC_IN replaces the bar's progress drawable colors with the option color.
        holder.percentageBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        // Only type "text", in any case, shows text. Any other type shows the image view, and both
        // views' visibility is set for recycled rows.
        if (option.getType().equalsIgnoreCase("text")) {
            holder.textOption.setVisibility(View.VISIBLE);
            holder.imageOption.setVisibility(View.GONE);
            holder.textOption.setText(option.getText());
        } else {
            holder.imageOption.setVisibility(View.VISIBLE);
            holder.textOption.setVisibility(View.GONE);

            holder.imageOption.setContentDescription("general_label_image");
            // A null or empty URL skips loading.
            if (!StringUtils.isNullOrEmpty(option.getImageUrl())) {
                ImageLoader.loadInto(option.getImageUrl(), holder.imageOption);
            }
        }
    }

    @Override
    public PollResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_result_item, parent, false);
        return new PollResultViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    public class PollResultViewHolder extends RecyclerView.ViewHolder {
        private TextView textOption;
        private TextView percentageText;
        private ImageView imageOption;
        private ProgressBar percentageBar;

        /**
         * Views are looked up once per holder rather than on every bind. The percentage label is
         * made bold and takes its background from the translated "buttonBackgroundColor".
         */
        public PollResultViewHolder(View itemView) {
            super(itemView);

            textOption = (TextView) itemView.findViewById(R.id.text_view_option);
            imageOption = (ImageView) itemView.findViewById(R.id.image_view_option);

            percentageText = (TextView) itemView.findViewById(R.id.text_view_percentage);
            percentageBar = (ProgressBar) itemView.findViewById(R.id.ProgressBarPercentage);

            ViewUtils.makeBold(percentageText);
            ViewUtils.setBackgroundColorKey(R.id.text_view_percentage, Translations.translateColor("buttonBackgroundColor"), itemView);
        }
    }
}

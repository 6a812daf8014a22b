/*
 * Shows the confirmation screen after a form is submitted. It inflates the success layout and
 * fills the message, the image description and the Done button from Translations. The screen
 * closes itself when Done is tapped.
 */
package app.form2;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import localization.Translations;

public class FormSuccessFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Content is set once the activity exists, using a fixed key and the label Submit.
        ContentUtils.setContent(this, ContentUtils.getContent("44", "Submit", null));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_form_success, container,false);
    }

    @Override
    public void onClick(View v) {
        // Only the Done button has this listener, so any click closes the screen.
        Navigator.close(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView text = view.findViewById(R.id.tv_form_success);
        String confirmationText;
        text.setTextColor(Translations.getColor("textcolor"));
        // The caller's ConfirmationText takes priority; a null, missing or empty value falls back
        // to the translated success message.
        Bundle bundle = getArguments();
        if(bundle != null){
            confirmationText = bundle.getString("ConfirmationText");
        }else {
            confirmationText = "";
        }
        text.setText(StringUtils.isEmpty(confirmationText)?Translations.getText("form_label_submission_successful"):confirmationText);
        ImageView imageview = view.findViewById(R.id.iv_success);
        imageview.setContentDescription(Translations.getText("general_label_image"));
        Button btDone = view.findViewById(R.id.bt_done);
        btDone.setText(Translations.getText("general_action_done"));
        int buttonText = Translations.getColor("textcolorButtons");
        int buttonBackgroundColor = Translations.getColor("buttonBackgroundColor");
        btDone.setTextColor(buttonText);
        // The cast requires the layout to give bt_done a GradientDrawable background. Recolouring
        // keeps that shape and rounds its corners to 10 pixels.
        GradientDrawable bordershape = (GradientDrawable) btDone.getBackground();
        bordershape.setColor(buttonBackgroundColor);
        bordershape.setCornerRadius(10f);
        btDone.setTypeface(null, Typeface.BOLD);
        btDone.setOnClickListener(this);
        ViewUtils.applyStyle ((ViewGroup) view);
    }
}

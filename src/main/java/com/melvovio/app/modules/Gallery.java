package com.melvovio.app.modules;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melvovio.app.utils.ImageLoader;

/**
 * A photo of a set, for systems without the image viewer: extras urls ("a,b,"), messages
 * ("x;;y;;") and index.
 */
public class Gallery extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        String[] urls = extras.getString("urls", "").split(",");
        String[] messages = extras.getString("messages", "").split(";;");
        int index = extras.getInt("index");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(this);
        root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        TextView message = new TextView(this);
        if (index < messages.length && !"null".equals(messages[index])) message.setText(messages[index]);
        root.addView(message);
        setContentView(root);
        if (index < urls.length) ImageLoader.load(image, urls[index]);
    }
}

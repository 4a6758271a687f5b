/*
 * Builds the card picker by reading the category from the launching intent, storing it for
 * metrics, then rendering each of that category's SVG templates to a bitmap and adding it as a
 * tappable thumbnail to the select_card layout. Template names come from JSONParser.getTemplates
 * in the order categories.json lists them. A tap passes the chosen name to CardEditActivity as the
 * "svgName" extra.
 */
package com.hp.mss.droidcardsapp.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.util.JSONParser;
import com.hp.mss.droidcardsapp.util.TemplateUtil;

import java.io.IOException;

/**
 * Card picker: the templates of the category given by the "category" extra as thumbnails in a
 * row; a tap opens the card editor on that template.
 */
public class SelectCardActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_card);

        // A missing extra gives null, which getTemplates matches against no category, so no
        // thumbnails are added.
        String category = getIntent().getStringExtra("category");
        // PrintMetricsUtil reports the category under this key.
        putSharedString("category", category);
        setTitle(category);

        LinearLayout row = findViewById(R.id.select_card);
        // Thumbnails are half the screen height tall and their width follows the template's aspect
        // ratio; a 1920 px tall screen gives 960 px high thumbnails with a 48 px margin on every
        // side.
        int thumbnailHeight = getResources().getDisplayMetrics().heightPixels / 2;
        int margin = thumbnailHeight / 20;
        for (final String svgName : JSONParser.getTemplates(this, category)) {
            ImageView thumbnail = new ImageView(this);
            try {
                SVG svg = TemplateUtil.loadAndFixSVG(this, svgName);
                // androidsvg's document aspect ratio is width over height, so a ratio of 0.75 at
                // 960 px high gives a 720 by 960 bitmap.
                Bitmap bitmap = Bitmap.createBitmap((int) (thumbnailHeight * svg.getDocumentAspectRatio()),
                        thumbnailHeight, Bitmap.Config.ARGB_8888);
                TemplateUtil.renderSVG(svg, bitmap);
                thumbnail.setImageBitmap(bitmap);
            } catch (SVGParseException | IOException e) {
                // A template that fails to load or parse still gets a thumbnail with no image, and
                // tapping it still opens the editor; only the stack trace records the failure.
                e.printStackTrace();
            }
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SelectCardActivity.this, CardEditActivity.class);
                    // The name is the template name without ".svg", exactly as categories.json
                    // lists it.
                    intent.putExtra("svgName", svgName);
                    startActivity(intent);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, margin);
            row.addView(thumbnail, params);
        }
    }
}

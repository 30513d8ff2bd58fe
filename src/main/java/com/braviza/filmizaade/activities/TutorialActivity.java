package com.braviza.filmizaade.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.braviza.filmizaade.R;
import com.braviza.filmizaade.adapters.TutorialAdapter;

public class TutorialActivity extends AppCompatActivity {

    private ImageView tutorialLeftDot;
    private ImageView tutorialCentralDot;
    private ImageView tutorialRightDot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        ViewPager viewPager = (ViewPager) findViewById(R.id.tutorial_pager);
        viewPager.setAdapter(new TutorialAdapter(getSupportFragmentManager()));

        tutorialCentralDot = (ImageView) findViewById(R.id.tutorial_central_dot);
        tutorialRightDot = (ImageView) findViewById(R.id.tutorial_right_dot);
        tutorialLeftDot = (ImageView) findViewById(R.id.tutorial_left_dot);

        findViewById(R.id.get_started_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TutorialActivity.this, SongSelectionActivity.class));
                finish();
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                switch (position) {
                    case 0:
                        tutorialLeftDot.setImageResource(R.drawable.tutorial_selected_dot);
                        tutorialCentralDot.setImageResource(R.drawable.tutorial_nonselected_dot);
                        tutorialRightDot.setImageResource(R.drawable.tutorial_nonselected_dot);
                        break;

                    case 1:
                        tutorialLeftDot.setImageResource(R.drawable.tutorial_nonselected_dot);
                        tutorialCentralDot.setImageResource(R.drawable.tutorial_selected_dot);
                        tutorialRightDot.setImageResource(R.drawable.tutorial_nonselected_dot);
                        break;

                    case 2:
                        tutorialLeftDot.setImageResource(R.drawable.tutorial_nonselected_dot);
                        tutorialCentralDot.setImageResource(R.drawable.tutorial_nonselected_dot);
                        tutorialRightDot.setImageResource(R.drawable.tutorial_selected_dot);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }
}

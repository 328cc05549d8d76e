/*
 * Hosts a single fragment chosen from the launching intent, either by instantiating a Class passed
 * in fragment_content_class or by mapping the fragment_content key to a fragment type, and hands
 * all intent extras to that fragment as its arguments. onCreate sets up or hides the title bar,
 * then, on a first creation only, asks createFragment for the fragment and adds it to
 * fl_container. Callers build the intent with build(activity), chain putExtra calls on the Builder
 * and finish with start().
 */
package com.briretix.student.lib.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.briretix.student.lib.R;
import com.briretix.student.lib.fragment.ChooseClassFragment;
import com.briretix.student.lib.fragment.ListFragment;
import com.briretix.student.lib.fragment.QaSearchFragment;
import com.briretix.student.lib.fragment.ScheduleFragment;
import com.briretix.student.lib.fragment.SettingFragment;
import com.briretix.student.lib.fragment.UserInfoFragment;

import org.apache.log4j.Logger;

import java.io.Serializable;

/**
 * Shows one fragment, named by the extra fragment_content_class (a Class) or fragment_content (a
 * key), with an optional title bar. The intent's extras become the fragment's arguments.
 */
public class fragmentContainer extends BaseActivity {
    Logger logger = Logger.getLogger(fragmentContainer.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        Intent intent = getIntent();
        // When no_title_bar is true the whole title row is hidden and no title or back handler is
        // set; ListFragment reads the same flag from its arguments and then draws its own title.
        if (intent.getBooleanExtra("no_title_bar", false)) {
            findViewById(R.id.rl_container_title).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.tv_container_title)).setText(intent.getStringExtra("title"));
            findViewById(R.id.tv_container_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        // On recreation the FragmentManager restores the fragment that was added earlier, and
        // adding another one here would stack a second copy in fl_container.
        if (savedInstanceState != null)
            return; // 重建时fragment由FragmentManager恢复
        Fragment fragment = createFragment(intent);
        // An unknown key or a class that cannot be instantiated ends the activity at once instead
        // of leaving an empty container on screen.
        if (fragment == null) {
            logger.error("no fragment for " + intent.getExtras());
            finish();
            return;
        }
        // Every extra reaches the fragment this way, including title, fragment_content and
        // no_title_bar.
        fragment.setArguments(intent.getExtras());
        getFragmentManager().beginTransaction().add(R.id.fl_container, fragment).commit();
    }

    private Fragment createFragment(Intent intent) {
        // The class extra takes priority, and when it is present the key is never read. A failed
        // newInstance or a failed Fragment cast happens inside the try and yields null.
        Class<?> cls = (Class<?>) intent.getSerializableExtra("fragment_content_class");
        if (cls != null) {
            try {
                return (Fragment) cls.newInstance();
            } catch (Exception e) {
                logger.error("new " + cls, e);
                return null;
            }
        }
        String key = intent.getStringExtra("fragment_content");
        if (key == null)
            return null;
        switch (key) {
        case "my_schedule":
            return new ScheduleFragment();
        case "choose_class":
            return new ChooseClassFragment();
        case "qa_search":
            return new QaSearchFragment();
        case "user_info":
            return new UserInfoFragment();
        case "setting_student":
            return new SettingFragment();
        // All six list keys share ListFragment, which reads fragment_content from its arguments to
        // tell them apart.
        case "msg":
        case "user_score_record":
        case "my_week_paper":
        case "my_order":
        case "coupon":
        case "test_reporter":
            return new ListFragment();
        default:
            return null;
        }
    }

    public static Builder build(Activity activity) {
        return new Builder(activity);
    }

    /**
     * Collects the extras, then start() opens the container.
     */
    public static class Builder {
        Activity activity;
        Intent intent;

        Builder(Activity activity) {
            this.activity = activity;
            intent = new Intent(activity, fragmentContainer.class);
        }

        public Builder putExtra(String name, Serializable value) {
            intent.putExtra(name, value);
            return this;
        }

        public Builder putExtra(String name, boolean value) {
            intent.putExtra(name, value);
            return this;
        }

        public Builder putExtra(String name, String value) {
            intent.putExtra(name, value);
            return this;
        }

        public void start() {
            activity.startActivity(intent);
        }
    }
}

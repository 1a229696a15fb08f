/*
 * The launcher screen, built in code: a scrolling form whose fields fill the extras of the
 * PlayerService ops and the Downloads calls, then the player state, the latest download event,
 * the stored surahs and the Dua.
 */
package net.bellelio.quran;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;

public class MainActivity extends Activity
{
    private static final int NUMBER = InputType.TYPE_CLASS_NUMBER;
    private static final int DECIMAL = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;

    private LinearLayout form;
    /**
     * Each field is read through text() only when a button is clicked, so every op and download
     * call uses what the form holds at that moment.
     */
    private EditText url, title, subtitle, stationId, server, surah, reciterId, referer, seekMs, volume;
    /**
     * The state and event labels are rewritten by the service listener and the download sink; the
     * stored label is rewritten only by refresh.
     */
    private TextView state, event, stored;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Leftover .part files of downloads that an ended process interrupted.
        Downloads.sweep(this);
        // Notifications need a runtime grant from Android 13 on, so the request is made only on
        // those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }

        // The form must exist before field, op, button and label add views to it, and their call
        // order is the on-screen order; MainActivityTest finds fields by these hints and buttons
        // by these texts, so renaming one breaks those tests.
        form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        url = field("الرابط", InputType.TYPE_CLASS_TEXT);
        title = field("العنوان", InputType.TYPE_CLASS_TEXT);
        subtitle = field("العنوان الفرعي", InputType.TYPE_CLASS_TEXT);
        stationId = field("رقم المحطة", InputType.TYPE_CLASS_TEXT);
        server = field("الخادم", InputType.TYPE_CLASS_TEXT);
        // The number input types offer no minus sign on the keyboard, but text set from code is
        // not held to that, as MainActivityTest shows by setting a volume of -0.2.
        surah = field("رقم السورة", NUMBER);
        reciterId = field("رقم القارئ", InputType.TYPE_CLASS_TEXT);
        referer = field("المرجع", InputType.TYPE_CLASS_TEXT);
        seekMs = field("الموضع (ملي ثانية)", NUMBER);
        volume = field("مستوى الصوت (0..1)", DECIMAL);

        op("تشغيل الإذاعة", "playRadio");
        op("تشغيل السورة", "playSurah");
        op("تشغيل الدرس", "playLesson");
        op("إيقاف مؤقت", "pause");
        op("استئناف", "resume");
        op("تشغيل / إيقاف", "toggle");
        op("السابق", "prev");
        op("التالي", "next");
        op("انتقال", "seek");
        op("الصوت", "volume");
        op("إيقاف", "stop");
        button("تنزيل", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty surah field falls back to 1, and any other text goes through
                // Integer.parseInt, which throws on non-digits or a value beyond int range.
                Downloads.enqueue(MainActivity.this, text(reciterId), text(title), text(subtitle),
                        text(server), number(surah, 1), text(url));
            }
        });
        button("إلغاء التنزيل", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel is keyed by the same reciter id and surah number pair that enqueue was
                // given.
                Downloads.cancel(text(reciterId), number(surah, 1));
            }
        });
        button("حذف", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Downloads.delete(MainActivity.this, text(reciterId), number(surah, 1));
                // Refresh runs straight after the delete, so the stored list and byte total show
                // the removal at once.
                refresh();
            }
        });

        // The label starts from the service's static snapshot, so it shows the current player
        // state before any new update arrives.
        state = label(PlayerService.lastState);
        event = label("");
        stored = label("");
        label(Dua.TEXT);
        // The scroll view holds the form as its only child; MainActivityTest reaches the form as
        // the first child of this view.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setContentView(scroll);

        // The listener is a static field that holds this activity through the anonymous class,
        // which is why onDestroy sets it back to null.
        PlayerService.listener = new PlayerService.Listener()
        {
            @Override
            public void onState(String json)
            {
                state.setText(json);
            }
        };
        Downloads.setSink(new Downloads.Sink()
        {
            @Override
            public void onEvent(String json)
            {
                event.setText(json);
                // Only done and error events refresh the stored list. The text match needs the key
                // and value with no space around the colon.
                if (json.contains("\"ev\":\"done\"") || json.contains("\"ev\":\"error\"")) refresh();
            }
        });
        refresh();
    }

    @Override
    protected void onDestroy()
    {
        PlayerService.listener = null;
        Downloads.setSink(null);
        super.onDestroy();
    }

    /**
     * Sends PlayerService the op with the extras that onStartCommand reads for it; an empty number
     * field leaves its extra out, so the service's default applies.
     */
    private void send(String op)
    {
        Intent intent = new Intent(this, PlayerService.class);
        intent.putExtra("op", op);
        if ("playRadio".equals(op))
        {
            // Radio reuses the title field for the station name and the station field for its id.
            intent.putExtra("url", text(url)).putExtra("name", text(title)).putExtra("id", text(stationId));
        }
        else if ("playSurah".equals(op))
        {
            // A surah play reuses the URL field as a direct URL and title and subtitle as reciter
            // and surah names; MainActivityTest expects a filled direct URL to take over from
            // server plus number.
            intent.putExtra("directUrl", text(url)).putExtra("server", text(server))
                    .putExtra("reciter", text(title)).putExtra("surahName", text(subtitle))
                    .putExtra("reciterId", text(reciterId));
            if (text(surah).length() > 0) intent.putExtra("n", number(surah, 1));
        }
        else if ("playLesson".equals(op))
        {
            intent.putExtra("url", text(url)).putExtra("title", text(title))
                    .putExtra("subtitle", text(subtitle)).putExtra("referer", text(referer));
        }
        else if ("seek".equals(op) && text(seekMs).length() > 0)
        {
            // Seek and volume send an extra only when their field is filled; otherwise the intent
            // carries just the op.
            intent.putExtra("ms", Long.parseLong(text(seekMs)));
        }
        else if ("volume".equals(op) && text(volume).length() > 0)
        {
            // The value goes as typed; MainActivityTest expects the service to hold 1.5 at 1.0 and
            // -0.2 at 0.0.
            intent.putExtra("v", Double.parseDouble(text(volume)));
        }
        startService(intent);
    }

    private void refresh()
    {
        JSONArray list = Downloads.list(this);
        // An empty store shows "[]", a newline and "0 " before the unit, which MainActivityTest
        // looks for.
        stored.setText(list.toString() + "\n" + Downloads.totalBytes(this) + " بايت");
    }

    private EditText field(String hint, int inputType)
    {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setInputType(inputType);
        form.addView(edit);
        return edit;
    }

    private void op(String name, final String op)
    {
        button(name, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                send(op);
            }
        });
    }

    private void button(String name, View.OnClickListener click)
    {
        Button button = new Button(this);
        button.setText(name);
        button.setOnClickListener(click);
        form.addView(button);
    }

    private TextView label(String text)
    {
        TextView view = new TextView(this);
        view.setText(text);
        form.addView(view);
        return view;
    }

    private static String text(EditText edit)
    {
        // Trimming makes a field holding only spaces count as empty, so number() returns its
        // fallback.
        return edit.getText().toString().trim();
    }

    private static int number(EditText edit, int fallback)
    {
        // For example, an empty surah field gives 1, and "12" gives 12.
        return text(edit).length() > 0 ? Integer.parseInt(text(edit)) : fallback;
    }
}

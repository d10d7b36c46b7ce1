/*
 * A preference row whose widget layout holds edit and delete buttons. Clicking either button
 * stores its constant (EDIT or DELETE) in lastItemClicked and then calls the preference's click
 * listener, which reads getLastItemClicked to tell the two apart. The row's own click listener is
 * cleared when it is bound.
 */
package com.quameria.phonehelper.ui.preference;

import android.content.Context;
import android.preference.Preference;
import android.support.annotation.IdRes;
import android.view.View;
import android.view.ViewGroup;

import com.quameria.phonehelper.R;

public class PathSwitchPreference extends Preference {

    public static final int EDIT = 0;
    public static final int DELETE = 1;

    /**
     * Stays -1 until a button is clicked; after that it holds the last button's constant and is
     * never reset.
     */
    private int lastItemClicked = -1;

    public PathSwitchPreference(Context context) {
        super(context);
    }

    @Override protected View onCreateView(ViewGroup parent) {

        setWidgetLayoutResource(R.layout.namepathswitch_preference);
        return super.onCreateView(parent);
    }

    @Override protected void onBindView(View view) {

        setListener(view, R.id.edit, EDIT);

        setListener(view, R.id.delete, DELETE);

        view.setOnClickListener(null);
        super.onBindView(view);
    }

    public int getLastItemClicked() {
        return lastItemClicked;
    }

    private View.OnClickListener setListener(View v, @IdRes int id, final int item) {
        final Preference preference = this;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                lastItemClicked = item;
                // An OnPreferenceClickListener must be set first, otherwise the getter returns
                // null and this call throws on click.
                getOnPreferenceClickListener().onPreferenceClick(preference);
            }
        };
        v.findViewById(id).setOnClickListener(listener);

        return listener;
    }
}

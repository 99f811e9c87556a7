/*
 * At process start, applies the language setting before Ds.init receives Cod2Theme's theme and
 * Lang::s.
 */
package io.github.obleno.cod2recomp;

import android.app.Application;

import io.github.obleno.ds.android.Ds;

public class Cod2App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Settings.applyLanguage(this);
        Ds.init(Cod2Theme.theme(), Lang::s);
    }
}

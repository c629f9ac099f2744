package com.torsaria.oamdl;

import android.app.Activity;

/** Placeholder until the maps screen is written. */
public class MapsforgeMapsActivity extends Activity {
}

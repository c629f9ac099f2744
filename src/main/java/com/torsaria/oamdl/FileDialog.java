package com.torsaria.oamdl;

import android.app.Activity;
import android.os.Bundle;

/** Placeholder until the folder picker is written. */
public class FileDialog extends Activity {
}

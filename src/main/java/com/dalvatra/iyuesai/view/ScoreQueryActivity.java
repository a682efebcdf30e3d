/*
 * Shows the score_query layout and holds no logic of its own.
 */
package com.dalvatra.iyuesai.view;

import android.app.Activity;
import android.os.Bundle;

import com.dalvatra.iyuesai.R;

public class ScoreQueryActivity extends Activity
{

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.score_query);
  } 
}

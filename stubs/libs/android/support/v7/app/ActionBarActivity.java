package android.support.v7.app;

/**
 * Stand-in for the support library's ActionBarActivity, which appcompat-v7 dropped after 25.
 * The screens run on the real AppCompatActivity of appcompat-v7 28.0.0.
 */
public class ActionBarActivity extends AppCompatActivity {
}

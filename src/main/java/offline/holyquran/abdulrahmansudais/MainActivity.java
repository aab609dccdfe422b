/*
 * Shows section titles in a grid and opens the tapped section by reflection on its class name.
 * onCreate pairs two parallel string arrays by position. openSection is also used for in-app
 * links: it loads the named class from the app's package name. It then either starts the class as
 * an activity or calls runIntent(Context) on a fresh instance.
 */
package offline.holyquran.abdulrahmansudais;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: a grid of the sections in activity_000_classes. A tap starts the section's
 * activity, or runs a store-link section's intent.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        // titles is indexed by the same position as classNames, so it needs at least as many
        // entries.
        final String[] titles = getResources().getStringArray(R.array.activity_000_titles);

        RecyclerView grid = (RecyclerView) findViewById(R.id.recycler);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_main_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView.findViewById(R.id.title)).setText(titles[position]);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the holder's position at click time, not the position it was bound
                        // at.
                        openSection(MainActivity.this, classNames[holder.getAdapterPosition()]);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return classNames.length;
            }
        });
    }

    /**
     * Starts the named section: an activity is started, a store link gets runIntent(context).
     * Returns false when there is no such section.
     */
    static boolean openSection(Context context, String name) {
        try {
            // With the package name p and the name "Podcast_1", the class loaded is "p.Podcast_1".
            Class<?> section = Class.forName(context.getPackageName() + "." + name);
            if (Activity.class.isAssignableFrom(section)) {
                context.startActivity(new Intent(context, section));
            } else {
                // A non-activity class needs a public no-argument constructor and a public
                // runIntent(Context). If runIntent throws, the InvocationTargetException is caught
                // below.
                section.getMethod("runIntent", Context.class).invoke(section.newInstance(), context);
            }
            return true;
        } catch (ReflectiveOperationException e) {
            // A missing class, method or constructor, or one that cannot be accessed, ends here as
            // a ReflectiveOperationException. A failing startActivity is not caught.
            Log.e(TAG, "Unable to open section " + name, e);
            return false;
        }
    }
}

package offline.holyquran.abdulrahmansudais;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheSections() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.recycler);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);

        assertEquals(5, grid.getAdapter().getItemCount());
        assertEquals("Website", ((TextView) grid.getChildAt(2).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void gridKeepsItsColumnsWhenReattached() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.recycler);
        ColumnGridLayoutManager manager = (ColumnGridLayoutManager) grid.getLayoutManager();
        grid.layout(0, 0, 640, 800);
        manager.onAttachedToWindow(grid);
        int columns = manager.getSpanCount();

        manager.onAttachedToWindow(grid);

        assertEquals(4, columns);
        assertEquals(columns, manager.getSpanCount());
    }
}

package com.Pririro.FC_App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void freshStartShowsLinkCardScreenWithStatusReport() {
        start();
        assertEquals(View.GONE, view(R.id.startScreen).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.GetCard).getVisibility());
        String shown = shownTexts();
        assertTrue(shown, shown.contains(context.getString(R.string.link_your_card)));
        assertTrue(shown, shown.contains(context.getString(R.string.status_info)));
    }
}

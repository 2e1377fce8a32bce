package ru.briteno.lk;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** App updates for the portal's pages. */
@CapacitorPlugin(name = "BriteNoAndroidUpdate")
public class BriteNoAndroidUpdatePlugin extends Plugin {
}

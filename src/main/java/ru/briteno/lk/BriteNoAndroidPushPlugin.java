package ru.briteno.lk;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Push notifications for the portal's pages; their alerts go to MainActivity's alerts channel. */
@CapacitorPlugin(name = "BriteNoAndroidPush")
public class BriteNoAndroidPushPlugin extends Plugin {
}

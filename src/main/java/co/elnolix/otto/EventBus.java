/*
 * One process-wide Otto Bus that the JSON loader and FTP tasks post their results to.
 */
package co.elnolix.otto;

import com.squareup.otto.Bus;

public class EventBus {
    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }
}

package com.samsung.samm.lib.ams;

/**
 * The SlotPool class implements memory slot for saving space to allocate for SAMMObject which is used as document.
 * <ul>
 * <li> slots - PoolSlot's Type of storage where document is being saved:</li>
 * </ul>
 */

public class SlotPool {

    private PoolSlot[] slots;

    public SlotPool() {
        reset();
    }

    /**
     * reset() : allocates 10 new pool slots.
     * @see PoolSlot
     */
    public void reset() {
        slots = null;
        // Always exactly 10 slots, each filled, so no index is null after reset. Earlier slots are
        // dropped.
        slots = new PoolSlot[10];

        for (int i = 0; i < 10; i++) {
            slots[i] = new PoolSlot();
        }
    }

    /**
     * The PoolSlot class implements the memory slot for SAMM object.
     * @see SlotPool
     */
    public class PoolSlot {

        public PoolSlot() {
            setup();
        }

        private void setup() {
        }
    }

}

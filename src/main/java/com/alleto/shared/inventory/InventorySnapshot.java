/*
 * Holds a 20-slot inventory whose first 10 slots are the hotbar, with one selected hotbar index
 * read by selectedTool, consumeSelected and useToolDurability. Stacks are immutable records, so
 * every change replaces an array element instead of editing a stack. Adding walks the slots once,
 * in order, filling whichever comes first: an empty slot or a non-full stack of the same non-tool
 * type. Tools always go one per slot at full durability. toJson and fromJson round-trip the state
 * as a two-string wrapper holding the selected index and a nested JSON array of encoded stacks;
 * fromJson also accepts a bare string array with no selection.
 */
package com.alleto.shared.inventory;

import com.google.gson.Gson;
import com.alleto.shared.item.ItemType;
import com.alleto.shared.world.ResourceType;

public final class InventorySnapshot {
    private static final Gson GSON = new Gson();

    public static final int SIZE = 20;
    public static final int HOTBAR = 10;

    /**
     * A stack counts as empty when its type is null or its count is zero or less. Durability is
     * only written out for tool types.
     */
    public record ItemStack(ItemType type, int count, int durability) {
        public static ItemStack empty() { return new ItemStack(null, 0, 0); }
        public static ItemStack of(ItemType type, int count) { return new ItemStack(type, count, 0); }
        public static ItemStack of(ItemType type, int count, int durability) {
            return new ItemStack(type, count, durability);
        }
        public boolean isEmpty() { return type == null || count <= 0; }
        public ItemStack withCount(int c) { return new ItemStack(type, c, durability); }
        public ItemStack withDurability(int d) { return new ItemStack(type, count, d); }
        /**
         * Tools encode as NAME:count:durability, for example a tool at 37 wear points left becomes
         * NAME:1:37. Other items encode as NAME:count, and any empty stack encodes as an empty
         * string.
         */
        public String encode() {
            if (isEmpty()) return "";
            if (type.isTool()) return type.name() + ":" + count + ":" + durability;
            return type.name() + ":" + count;
        }
        /**
         * A missing count defaults to 1, and a missing durability defaults to the type's
         * maxDurability. An unknown name makes valueOf throw IllegalArgumentException, and a
         * non-numeric part makes parseInt throw NumberFormatException.
         */
        public static ItemStack decode(String raw) {
            if (raw == null || raw.isBlank()) return empty();
            String[] parts = raw.split(":");
            ItemType type = ItemType.valueOf(parts[0]);
            int count = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
            int dura = parts.length > 2 ? Integer.parseInt(parts[2]) : type.maxDurability();
            return of(type, count, dura);
        }
    }

    /**
     * Every element is non-null from construction on. Methods call type() and count() on slots
     * without null checks.
     */
    private final ItemStack[] slots = new ItemStack[SIZE];
    private int selectedHotbar = 0;

    public InventorySnapshot() {
        for (int i = 0; i < SIZE; i++) {
            slots[i] = ItemStack.empty();
        }
    }

    /**
     * Returns the backing array itself, so assignments made by callers change this inventory.
     */
    public ItemStack[] slots() {
        return slots;
    }

    public int selectedHotbar() { return selectedHotbar; }

    public void setSelectedHotbar(int index) {
        // Clamps the index into the hotbar range, so 12 becomes 9 and -3 becomes 0.
        this.selectedHotbar = Math.max(0, Math.min(9, index));
    }

    public ItemStack selectedTool() {
        return slots[selectedHotbar];
    }

    public ItemStack selectedItem() {
        return selectedTool();
    }

    public boolean isHotbarSlot(int index) {
        return index >= 0 && index < HOTBAR;
    }

    /**
     * Succeeds only if the selected stack has this type and at least amount items. Using up the
     * whole stack, for example consuming 3 from a stack of 3, leaves an empty stack in the slot.
     */
    public boolean consumeSelected(ItemType type, int amount) {
        if (amount <= 0 || selectedHotbar < 0 || selectedHotbar >= HOTBAR) return false;
        ItemStack stack = slots[selectedHotbar];
        if (stack.isEmpty() || stack.type() != type || stack.count() < amount) return false;
        int left = stack.count() - amount;
        slots[selectedHotbar] = left > 0 ? stack.withCount(left) : ItemStack.empty();
        return true;
    }

    /**
     * Tools are added one per empty slot. The method returns false at the first one that finds no
     * room, and tools placed before that stay. For stackables with a max of 64, adding 100 to an
     * empty inventory gives slot 0 64 and slot 1 36. When space runs out, whatever was already
     * placed is kept and the method returns false.
     */
    public boolean addItem(ItemType type, int amount) {
        if (type.isTool()) {
            for (int i = 0; i < amount; i++) {
                if (!addSingleTool(type)) return false;
            }
            return true;
        }
        int max = type.maxStack();
        for (int i = 0; i < SIZE; i++) {
            if (slots[i].isEmpty()) {
                int put = Math.min(amount, max);
                slots[i] = ItemStack.of(type, put);
                amount -= put;
                if (amount <= 0) return true;
            } else if (slots[i].type() == type && !type.isTool() && slots[i].count() < max) {
                int space = max - slots[i].count();
                int put = Math.min(amount, space);
                slots[i] = slots[i].withCount(slots[i].count() + put);
                amount -= put;
                if (amount <= 0) return true;
            }
        }
        return amount <= 0;
    }

    public boolean add(ResourceType type, int amount) {
        return addItem(type.item(), amount);
    }

    private boolean addSingleTool(ItemType type) {
        for (int i = 0; i < SIZE; i++) {
            if (slots[i].isEmpty()) {
                slots[i] = ItemStack.of(type, 1, type.maxDurability());
                return true;
            }
        }
        return false;
    }

    public boolean has(ItemType type, int amount) {
        return count(type) >= amount;
    }

    public int count(ItemType type) {
        int total = 0;
        for (ItemStack s : slots) {
            if (s.type() == type) total += s.count();
        }
        return total;
    }

    /**
     * The total is checked first, so the method removes either the whole amount or nothing. It
     * takes from the lowest-numbered matching slots first.
     */
    public boolean remove(ItemType type, int amount) {
        if (!has(type, amount)) return false;
        for (int i = 0; i < SIZE && amount > 0; i++) {
            if (slots[i].type() == type) {
                int take = Math.min(amount, slots[i].count());
                int left = slots[i].count() - take;
                slots[i] = left > 0 ? slots[i].withCount(left) : ItemStack.empty();
                amount -= take;
            }
        }
        return true;
    }

    /**
     * Moving onto an empty slot moves the whole stack. Matching non-tool stacks merge as far as
     * the max allows; for example, with a max of 64, a target of 60 and a source of 10 end as 64
     * and 6. A full target, differing types, or tools swap the two slots instead.
     */
    public boolean moveSlot(int from, int to) {
        if (from < 0 || from >= SIZE || to < 0 || to >= SIZE || from == to) return false;
        ItemStack source = slots[from];
        if (source.isEmpty()) return false;
        ItemStack target = slots[to];
        if (target.isEmpty()) {
            slots[to] = source;
            slots[from] = ItemStack.empty();
            return true;
        }
        if (source.type() == target.type() && !source.type().isTool()) {
            int max = source.type().maxStack();
            int space = max - target.count();
            if (space <= 0) {
                return swapSlots(from, to);
            }
            int move = Math.min(space, source.count());
            slots[to] = target.withCount(target.count() + move);
            int left = source.count() - move;
            slots[from] = left > 0 ? source.withCount(left) : ItemStack.empty();
            return true;
        }
        return swapSlots(from, to);
    }

    private boolean swapSlots(int a, int b) {
        ItemStack tmp = slots[a];
        slots[a] = slots[b];
        slots[b] = tmp;
        return true;
    }

    /**
     * Returns a harvest multiplier. It is 1.0 when no tool is selected or when the wear uses up
     * the remaining durability (5 left minus 5 wear breaks the tool and clears the slot).
     * Otherwise it is the tool type's harvestSpeed.
     */
    public double useToolDurability(int wear) {
        ItemStack tool = slots[selectedHotbar];
        if (tool.isEmpty() || !tool.type().isTool()) return 1.0;
        int dura = tool.durability() - wear;
        if (dura <= 0) {
            slots[selectedHotbar] = ItemStack.empty();
            return 1.0;
        }
        slots[selectedHotbar] = tool.withDurability(dura);
        return tool.type().harvestSpeed();
    }

    public String toJson() {
        String[] data = new String[SIZE];
        for (int i = 0; i < SIZE; i++) {
            data[i] = slots[i].encode();
        }
        // The slot array is serialized to a string first, so the outer value is a plain string
        // array. fromJson relies on that second entry starting with "[".
        return GSON.toJson(new String[] { String.valueOf(selectedHotbar), GSON.toJson(data) });
    }

    public static InventorySnapshot fromJson(String json) {
        InventorySnapshot inv = new InventorySnapshot();
        if (json == null || json.isBlank()) return inv;
        String[] wrapper = GSON.fromJson(json, String[].class);
        // Any input that is not a two-element wrapper whose second entry starts with "[" is read
        // as a flat array of encoded slots. In that case the selection stays at 0.
        if (wrapper == null || wrapper.length != 2 || wrapper[1] == null || !wrapper[1].startsWith("[")) {
            return fromLegacyJson(json, inv);
        }
        // A non-numeric index makes parseInt throw. A numeric one is clamped the same way as in
        // setSelectedHotbar.
        inv.selectedHotbar = Math.max(0, Math.min(9, Integer.parseInt(wrapper[0])));
        String[] data = GSON.fromJson(wrapper[1], String[].class);
        if (data != null) {
            // Arrays shorter than SIZE leave the remaining slots empty, and entries past SIZE are
            // ignored.
            for (int i = 0; i < Math.min(SIZE, data.length); i++) {
                inv.slots[i] = ItemStack.decode(data[i]);
            }
        }
        return inv;
    }

    private static InventorySnapshot fromLegacyJson(String json, InventorySnapshot inv) {
        String[] data = GSON.fromJson(json, String[].class);
        if (data == null) return inv;
        for (int i = 0; i < Math.min(SIZE, data.length); i++) {
            inv.slots[i] = ItemStack.decode(data[i]);
        }
        return inv;
    }
}

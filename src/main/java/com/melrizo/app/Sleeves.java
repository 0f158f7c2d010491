package com.melrizo.app;

/** Card sleeve catalog: the colour of card backs. Every player owns "classic". */
public final class Sleeves {

    public static final class Sleeve {
        public final String id, name;
        public final int price;   // in coins
        public final int color;   // card back colour
        Sleeve(String id, String name, int price, int color) {
            this.id = id; this.name = name; this.price = price; this.color = color;
        }
    }

    public static final Sleeve[] ALL = {
        new Sleeve("classic", "Classic", 0, 0xFF37474F),
        new Sleeve("crimson", "Crimson", 60, 0xFFB71C1C),
        new Sleeve("emerald", "Emerald", 120, 0xFF1B5E20),
        new Sleeve("royal", "Royal", 250, 0xFF311B92),
    };

    /** The sleeve with this id, or null if none matches. */
    public static Sleeve byId(String id) {
        for (Sleeve s : ALL) if (s.id.equals(id)) return s;
        return null;
    }
}

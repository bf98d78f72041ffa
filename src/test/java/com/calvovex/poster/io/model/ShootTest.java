/*
 * Checks that generateShootId depends only on a shoot's fields. It stores the id in shootId and
 * gives the same value on a second call and for an equal copy. Changing shop_name or progress
 * gives a different id.
 */
package com.calvovex.poster.io.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ShootTest {
    private static Shoot shoot() {
        Shoot shoot = new Shoot();
        shoot.gps = new String[]{"116.4", "39.9"};
        // A fixed created time keeps separately built shoots equal, so their ids can match.
        shoot.created = 1450000000000L;
        shoot.shop_name = "小店";
        shoot.original_poster = "/sdcard/a.jpg";
        shoot.userId = "u1";
        return shoot;
    }

    @Test
    public void sameFieldsGiveTheSameIdAndAChangedFieldAnother() {
        Shoot first = shoot();
        String id = first.generateShootId();
        assertEquals(id, first.shootId);
        assertEquals(id, first.generateShootId());
        assertEquals(id, shoot().generateShootId());

        Shoot changed = shoot();
        changed.shop_name = "另一家";
        assertNotEquals(id, changed.generateShootId());
        Shoot progressed = shoot();
        progressed.progress = 1;
        assertNotEquals(id, progressed.generateShootId());
    }
}

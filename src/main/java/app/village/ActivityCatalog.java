package app.village;

import f4.f_2;

import java.util.Map;

import app.seasons.SeasonMap;

import n3.v_2;

import o3.j0_2;
import o3.o_2;

/**
 * Maps each village activity id to the condition under which its script may run.
 */
public final class ActivityCatalog {
    public static final ActivityCatalog INSTANCE = new ActivityCatalog();
    /**
     * Entries with all-null conditions have no season, weather or range limits, so they can run at
     * any time. Several grandpa activities take every season except "winter", built from
     * SeasonMap.seasonIds minus "winter", so a season added there joins them too. Winter-only
     * activities such as ice skating, sledding, skiing, snowman and winter fishing also pass true
     * in the seventh argument. "grandpa_shaman" additionally requires the "clear" value in its
     * second argument. "grandpa_snowman", "grandpa_sunbathe" and "grandpa_swimming" add numeric
     * ranges, such as from -10 with no upper bound, or 10 to 18 for sunbathing. Keys are unique
     * strings; a duplicate key would leave only one condition per activity. The trailing integer
     * differs between entries and must match which arguments are given, so change it together with
     * them.
     */
    public static final Map catalog = j0_2.j(v_2.a("grandpa_apple_tree", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)), v_2.a("grandpa_artist", new ScriptCondition(o_2.n(new String[]{"summer", "naked", "spring", "autumn", "winter"}), null, null, null, null, false, false, false, 254, null)), v_2.a("grandpa_bench", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)), v_2.a("grandpa_bench_chicken_feed", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)), v_2.a("grandpa_coffee", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)), v_2.a("grandpa_digging", new ScriptCondition(o_2.Y(SeasonMap.seasonIds, "winter"), null, null, null, null, false, false, false, 254, null)), v_2.a("grandpa_dog_play", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)), v_2.a("grandpa_fishing", new ScriptCondition(o_2.Y(SeasonMap.seasonIds, "winter"), null, null, null, null, false, false, false, 254, null)), v_2.a("grandpa_grab_chicken", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)), v_2.a("grandpa_ice_skating", new ScriptCondition(o_2.d("winter"), null, null, null, null, false, true, false, 190, null)), v_2.a("grandpa_mow", new ScriptCondition(o_2.n(new String[]{"summer", "autumn"}), null, null, null, null, false, false, false, 254, null)), v_2.a("grandpa_mushrooms", new ScriptCondition(o_2.n(new String[]{"summer", "autumn"}), null, null, null, null, false, false, false, 254, null)), v_2.a("grandpa_pig_sledding", new ScriptCondition(o_2.d("winter"), null, null, null, null, false, true, false, 190, null)), v_2.a("grandpa_pig_pursuit", new ScriptCondition(null, null, null, null, null, false, true, false, 191, null)), v_2.a("grandpa_roaming", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)), v_2.a("grandpa_shaman", new ScriptCondition(o_2.Y(SeasonMap.seasonIds, "winter"), o_2.d("clear"), null, null, null, false, false, false, 188, null)), v_2.a("grandpa_single_action", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)), v_2.a("grandpa_ski", new ScriptCondition(o_2.d("winter"), null, null, null, null, false, true, false, 190, null)), v_2.a("grandpa_snowman", new ScriptCondition(o_2.d("winter"), null, new f_2(-10, Integer.MAX_VALUE), null, null, false, true, false, 186, null)), v_2.a("grandpa_sunbathe", new ScriptCondition(o_2.n(new String[]{"spring", "summer", "autumn"}), null, new f_2(16, Integer.MAX_VALUE), null, new f_2(10, 18), false, false, false, 42, null)), v_2.a("grandpa_swimming", new ScriptCondition(o_2.Y(SeasonMap.seasonIds, "winter"), null, null, new f_2(22, Integer.MAX_VALUE), null, false, false, false, 246, null)), v_2.a("grandpa_walk_around_house", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)), v_2.a("grandpa_wander", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)), v_2.a("grandpa_well", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)), v_2.a("grandpa_winter_fishing", new ScriptCondition(o_2.d("winter"), null, null, null, null, false, true, false, 190, null)), v_2.a("grandpa_woodcutter", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)), v_2.a("grandpa_workout", new ScriptCondition(null, null, null, null, null, false, false, false, 191, null)), v_2.a("grandma_bench", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)), v_2.a("grandma_coffee", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)), v_2.a("grandma_milk_cow", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)), v_2.a("grandma_wander", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)), v_2.a("cat", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)), v_2.a("chicken", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)), v_2.a("cow_wander", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)), v_2.a("dog", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)), v_2.a("horse", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)), v_2.a("tractor", new ScriptCondition(null, null, null, null, null, false, false, false, 255, null)));

    private ActivityCatalog() {
    }

    public final Map getCatalog() {
        return catalog;
    }
}

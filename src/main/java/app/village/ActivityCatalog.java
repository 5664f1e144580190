/*
 * Static lookup from activity ids to YoScriptCondition values for the grandparents, animals and a
 * tractor, built once when the class loads. Most entries pass only nulls and false, while the rest
 * narrow by season, by an extra list or by integer ranges. Open-ended ranges are written as
 * IntRange(n, Integer.MAX_VALUE), so IntRange(16, Integer.MAX_VALUE) contains 16 and every larger
 * int but not 15. The seventh argument is true only for ice skating, pig sledding, pig pursuit,
 * ski, snowman and winter fishing.
 */
package app.village;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.IntRange;

import java.util.Map;

import app.seasons.SeasonMap;

public final class ActivityCatalog {
    public static final ActivityCatalog INSTANCE = new ActivityCatalog();
    /**
     * Thirty-seven entries: 27 grandpa, 4 grandma and 6 others. Kotlin mapOf keeps the order
     * written here, and its Kotlin type exposes no mutators. The first argument is a season list
     * or null: five activities list only "winter", mow and mushrooms list summer and autumn, and
     * digging, fishing, shaman and swimming use every id in SeasonMap.seasonIds except "winter",
     * so SeasonMap's ids are read when this class loads. Sunbathe also carries the closed range 10
     * to 18, and shaman adds the one-element list "clear".
     */
    public static final Map catalog = MapsKt.mapOf(TuplesKt.to("grandpa_apple_tree", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandpa_artist", new YoScriptCondition(CollectionsKt.listOf(new String[]{"summer", "naked", "spring", "autumn", "winter"}), null, null, null, null, false, false, false, 254, null)), TuplesKt.to("grandpa_bench", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandpa_bench_chicken_feed", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandpa_coffee", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandpa_digging", new YoScriptCondition(CollectionsKt.minus(SeasonMap.seasonIds, "winter"), null, null, null, null, false, false, false, 254, null)), TuplesKt.to("grandpa_dog_play", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandpa_fishing", new YoScriptCondition(CollectionsKt.minus(SeasonMap.seasonIds, "winter"), null, null, null, null, false, false, false, 254, null)), TuplesKt.to("grandpa_grab_chicken", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandpa_ice_skating", new YoScriptCondition(CollectionsKt.listOf("winter"), null, null, null, null, false, true, false, 190, null)), TuplesKt.to("grandpa_mow", new YoScriptCondition(CollectionsKt.listOf(new String[]{"summer", "autumn"}), null, null, null, null, false, false, false, 254, null)), TuplesKt.to("grandpa_mushrooms", new YoScriptCondition(CollectionsKt.listOf(new String[]{"summer", "autumn"}), null, null, null, null, false, false, false, 254, null)), TuplesKt.to("grandpa_pig_sledding", new YoScriptCondition(CollectionsKt.listOf("winter"), null, null, null, null, false, true, false, 190, null)), TuplesKt.to("grandpa_pig_pursuit", new YoScriptCondition(null, null, null, null, null, false, true, false, 191, null)), TuplesKt.to("grandpa_roaming", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandpa_shaman", new YoScriptCondition(CollectionsKt.minus(SeasonMap.seasonIds, "winter"), CollectionsKt.listOf("clear"), null, null, null, false, false, false, 188, null)), TuplesKt.to("grandpa_single_action", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandpa_ski", new YoScriptCondition(CollectionsKt.listOf("winter"), null, null, null, null, false, true, false, 190, null)), TuplesKt.to("grandpa_snowman", new YoScriptCondition(CollectionsKt.listOf("winter"), null, new IntRange(-10, Integer.MAX_VALUE), null, null, false, true, false, 186, null)), TuplesKt.to("grandpa_sunbathe", new YoScriptCondition(CollectionsKt.listOf(new String[]{"spring", "summer", "autumn"}), null, new IntRange(16, Integer.MAX_VALUE), null, new IntRange(10, 18), false, false, false, 42, null)), TuplesKt.to("grandpa_swimming", new YoScriptCondition(CollectionsKt.minus(SeasonMap.seasonIds, "winter"), null, null, new IntRange(22, Integer.MAX_VALUE), null, false, false, false, 246, null)), TuplesKt.to("grandpa_walk_around_house", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandpa_wander", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandpa_well", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandpa_winter_fishing", new YoScriptCondition(CollectionsKt.listOf("winter"), null, null, null, null, false, true, false, 190, null)), TuplesKt.to("grandpa_woodcutter", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandpa_workout", new YoScriptCondition(null, null, null, null, null, false, false, false, 191, null)), TuplesKt.to("grandma_bench", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandma_coffee", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandma_milk_cow", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandma_wander", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("cat", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("chicken", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("cow_wander", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("dog", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("horse", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("tractor", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)));

    /**
     * Private so INSTANCE stays the only instance.
     */
    private ActivityCatalog() {
    }

    /**
     * Returns the static catalog itself, the same object as the public field, never a copy.
     */
    public final Map getCatalog() {
        return catalog;
    }
}

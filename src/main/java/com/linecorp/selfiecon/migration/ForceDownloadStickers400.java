/*
 * Keeps a fixed set of sticker identifier strings and answers whether a given identifier belongs
 * to it. The constructor fills a private list once per instance, and contains() is the only way to
 * query it, so callers build an instance and then test identifiers one at a time. Matching is
 * exact and case-sensitive, with no parsing of the theme prefix or the numeric suffix.
 */
package com.linecorp.selfiecon.migration;

import java.util.ArrayList;
import java.util.List;

public class ForceDownloadStickers400 {

    /**
     * Holds the identifiers in insertion order. Only the constructor adds to it, so its contents
     * do not change after construction. Because it is a list, each lookup scans the entries one by
     * one rather than hashing.
     */
    private List<String> list = new ArrayList<>();

    /**
     * Builds the whole set on every instantiation, so each new object repeats all the add calls,
     * and reusing one instance avoids that. Entries follow a theme_NNN pattern grouped by theme,
     * and a missing number means that id is not a member. For example, aerobicdance_007 is absent,
     * so contains("aerobicdance_007") returns false while its neighbours 006 and 008 return true.
     */
    public ForceDownloadStickers400() {
        list.add("aerobicdance_002");
        list.add("aerobicdance_003");
        list.add("aerobicdance_004");
        list.add("aerobicdance_005");
        list.add("aerobicdance_006");
        list.add("aerobicdance_008");

        // Some themes contribute only a single identifier. Suffixes are not capped at 008, as
        // catgirl_016 and seaanemone_016 below show, so a numeric range rule would not reproduce
        // this set.
        list.add("busysantaclaus_006");

        list.add("careerwoman_002");
        list.add("careerwoman_007");

        list.add("catgirl_007");
        list.add("catgirl_008");
        list.add("catgirl_016");

        list.add("cheerleader_004");
        list.add("cheerleader_008");

        list.add("fairyland_002");
        list.add("fairyland_003");
        list.add("fairyland_004");
        list.add("fairyland_005");
        list.add("fairyland_006");
        list.add("fairyland_007");
        list.add("fairyland_008");

        list.add("fashiongirl_001");
        list.add("fashiongirl_004");
        list.add("fashiongirl_006");
        list.add("fashiongirl_007");
        list.add("fashiongirl_008");

        list.add("foodstyle_001");
        list.add("foodstyle_002");
        list.add("foodstyle_003");
        list.add("foodstyle_006");
        list.add("foodstyle_008");

        list.add("funnyposes_003");
        list.add("funnyposes_006");
        list.add("funnyposes_008");

        list.add("goddessofseason_002");
        list.add("goddessofseason_003");
        list.add("goddessofseason_004");
        list.add("goddessofseason_005");
        list.add("goddessofseason_006");
        list.add("goddessofseason_007");
        list.add("goddessofseason_008");

        list.add("halloweencostume_002");
        list.add("halloweencostume_003");

        list.add("halloweenwitch_001");
        list.add("halloweenwitch_002");
        list.add("halloweenwitch_004");
        list.add("halloweenwitch_005");
        list.add("halloweenwitch_006");
        list.add("halloweenwitch_008");

        list.add("hellomypuppy_002");
        list.add("hellomypuppy_003");
        list.add("hellomypuppy_005");
        list.add("hellomypuppy_006");
        list.add("hellomypuppy_008");

        list.add("hipsterboys_004");
        list.add("hipsterboys_005");
        list.add("hipsterboys_006");
        list.add("hipsterboys_008");

        list.add("hipstergirls_001");
        list.add("hipstergirls_002");
        list.add("hipstergirls_005");
        list.add("hipstergirls_006");
        list.add("hipstergirls_007");
        list.add("hipstergirls_008");

        list.add("horrornight_001");
        list.add("horrornight_002");
        list.add("horrornight_003");
        list.add("horrornight_004");
        list.add("horrornight_006");
        list.add("horrornight_007");
        list.add("horrornight_008");

        list.add("knights_001");
        list.add("knights_002");
        list.add("knights_004");
        list.add("knights_005");
        list.add("knights_007");
        list.add("knights_008");

        list.add("latomatina_001");
        list.add("latomatina_002");
        list.add("latomatina_006");
        list.add("latomatina_008");


        list.add("lebaran_003");
        list.add("lebaran_004");
        list.add("lebaran_005");
        list.add("lebaran_007");

        list.add("madscientist_001");
        list.add("madscientist_002");
        list.add("madscientist_005");
        list.add("madscientist_007");
        list.add("madscientist_008");

        list.add("monster_003");

        list.add("msfriedeggs_001");
        list.add("msfriedeggs_002");
        list.add("msfriedeggs_003");
        list.add("msfriedeggs_004");
        list.add("msfriedeggs_005");
        list.add("msfriedeggs_006");
        list.add("msfriedeggs_007");
        list.add("msfriedeggs_008");

        // The msfriedeggs02 prefix is a separate theme from msfriedeggs above. Since matching uses
        // the full string, msfriedeggs02_009 is a member but msfriedeggs_009 is not.
        list.add("msfriedeggs02_001");
        list.add("msfriedeggs02_002");
        list.add("msfriedeggs02_004");
        list.add("msfriedeggs02_005");
        list.add("msfriedeggs02_006");
        list.add("msfriedeggs02_007");
        list.add("msfriedeggs02_008");
        list.add("msfriedeggs02_009");

        list.add("nicepoliceman01_003");
        list.add("nicepoliceman01_006");

        list.add("pirate_002");
        list.add("pirate_005");

        list.add("puppy_001");
        list.add("puppy_002");
        list.add("puppy_003");
        list.add("puppy_004");
        list.add("puppy_005");

        list.add("rednosedsantagirl_005");

        list.add("renaissance_002");
        list.add("renaissance_005");
        list.add("renaissance_006");
        list.add("renaissance_007");
        list.add("renaissance_008");

        list.add("richman_004");
        list.add("richman_007");

        list.add("rockstar_007");

        list.add("seaanemone_016");

        list.add("seapunk_002");
        list.add("seapunk_003");
        list.add("seapunk_004");

        list.add("shopaholic_005");
        list.add("shopaholic_008");

        list.add("skating_001");
        list.add("skating_006");

        list.add("soccerman_002");
        list.add("soccerman_003");
        list.add("soccerman_007");
        list.add("soccerman_008");

        list.add("soccerwoman_001");
        list.add("soccerwoman_002");
        list.add("soccerwoman_004");
        list.add("soccerwoman_006");
        list.add("soccerwoman_007");

        list.add("space_007");

        list.add("sportsman_001");
        list.add("sportsman_002");
        list.add("sportsman_003");
        list.add("sportsman_004");
        list.add("sportsman_005");
        list.add("sportsman_006");
        list.add("sportsman_007");

        list.add("squirrel_001");
        list.add("squirrel_003");
        list.add("squirrel_004");
        list.add("squirrel_005");
        list.add("squirrel_006");
        list.add("squirrel_008");

        list.add("storygirls01_002");
        list.add("storygirls01_004");
        list.add("storygirls01_005");

        list.add("sweetboyfriend_003");
        list.add("sweetboyfriend_005");
        list.add("sweetboyfriend_006");
        list.add("sweetboyfriend_008");

        list.add("wedding_001");
        list.add("wedding_002");
        list.add("wedding_003");
        list.add("wedding_004");
        list.add("wedding_005");
        list.add("wedding_006");
        list.add("wedding_007");
        list.add("wedding_008");

        list.add("weddingmarch_002");
        list.add("weddingmarch_003");
        list.add("weddingmarch_004");
        list.add("weddingmarch_005");
        list.add("weddingmarch_006");
        list.add("weddingmarch_007");
        list.add("weddingmarch_008");

        // Two differently numbered valentineday prefixes add one entry each, so valentineday01_009
        // and valentineday02_004 both test false.
        list.add("valentineday01_004");
        list.add("valentineday02_009");

        list.add("romanticist_001");
        list.add("romanticist_002");
        list.add("romanticist_003");
        list.add("romanticist_004");
        list.add("romanticist_005");
        list.add("romanticist_006");
        list.add("romanticist_007");
        list.add("romanticist_008");

        // This sweetboyfriend entry sits apart from its theme group above. Position in the list
        // has no effect on contains(), so the grouping only aids reading, and this id matches the
        // same way as the others.
        list.add("sweetboyfriend_004");
    }

    /**
     * Returns true only when an entry equals stickerId under String.equals. "CatGirl_007" and
     * "catgirl_7" therefore return false even though "catgirl_007" is present. A null argument
     * returns false because no null is ever added. The cost of each call grows with the size of
     * the list.
     */
    public boolean contains(String stickerId) {
        return list.contains(stickerId);
    }
}

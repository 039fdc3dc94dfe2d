/*
 * Holds two kinds of shared static data: int arrays of ids and int constants that name positions
 * inside those arrays. There are no methods and no instance state; the arrays are built once, when
 * the class is first initialized, and other code only reads them. Every array is in strictly
 * ascending order with no repeated id. The values fall into two numeric bands, one near sixteen
 * million and one just above two billion, so within an array the smaller band always comes first.
 * The same id can sit at different positions in different arrays, so a position constant is
 * correct only against the array it was chosen for.
 */
package resources;

/**
 * Attribute id arrays and the indices of single attributes within them.
 */
public final class ResourceIds {

    /**
     * Position constants start here. Each is a compile-time constant, so the Java compiler copies
     * its value into every class that reads it, and a change here reaches those classes only after
     * they are recompiled as well. Values repeat: 6 appears as constant01 and constant13, and 12
     * as constant03, constant20 and constant24. A value alone therefore does not tell which array
     * it indexes.
     */
    public final static int constant01 = 6;
    public final static int constant02 = 1;
    public final static int constant03 = 12;
    public final static int constant04 = 7;
    public final static int constant05 = 2;
    public final static int constant06 = 8;
    public final static int constant07 = 3;
    public final static int constant08 = 9;
    public final static int constant09 = 4;
    public final static int constant10 = 10;
    public final static int constant11 = 5;
    public final static int constant12 = 12;
    /**
     * constant13 holds 6, the same value as constant01. Both constants must be kept when values
     * change, because code may read either name.
     */
    public final static int constant13 = 6;
    public final static int constant14 = 13;
    public final static int constant15 = 7;
    public final static int constant16 = 14;
    public final static int constant17 = 8;
    public final static int constant18 = 15;
    public final static int constant19 = 9;
    public final static int constant20 = 16;
    public final static int constant21 = 10;
    public final static int constant22 = 17;
    public final static int constant23 = 11;
    public final static int constant24 = 12;
    public final static int constant25 = 13;
    public final static int constant26 = 14;
    public final static int constant27 = 15;
    public final static int constant28 = 16;
    public final static int constant29 = 17;
    public final static int constant30 = 18;
    /**
     * 19 is the largest position here, so the array it indexes needs at least 20 elements. Only
     * idArray03 (29), idArray18 (21), idArray19 (125), idArray28 (20), idArray46 (23), idArray53
     * (36) and idArray71 (30) are that long. Any shorter array throws
     * ArrayIndexOutOfBoundsException at index 19.
     */
    public final static int constant31 = 19;
    /**
     * Values restart at 0, the first element of any non-empty array. idArray07 is empty, so even 0
     * is out of range for it.
     */
    public final static int constant32 = 0;
    public final static int constant33 = 1;
    public final static int constant34 = 2;
    public final static int constant35 = 3;
    /**
     * Six constants hold 0: constant32, constant36, constant56, constant61, constant67 and
     * constant81.
     */
    public final static int constant36 = 0;
    public final static int constant37 = 4;
    public final static int constant38 = 1;
    public final static int constant39 = 5;
    public final static int constant40 = 2;
    public final static int constant41 = 6;
    public final static int constant42 = 3;
    public final static int constant43 = 7;
    public final static int constant44 = 4;
    public final static int constant45 = 8;
    public final static int constant46 = 5;
    public final static int constant47 = 9;
    public final static int constant48 = 6;
    public final static int constant49 = 10;
    public final static int constant50 = 7;
    public final static int constant51 = 11;
    public final static int constant52 = 8;
    public final static int constant53 = 12;
    public final static int constant54 = 9;
    public final static int constant55 = 13;
    public final static int constant56 = 0;
    public final static int constant57 = 10;
    public final static int constant58 = 14;
    public final static int constant59 = 1;
    public final static int constant60 = 2;
    public final static int constant61 = 0;
    public final static int constant62 = 3;
    public final static int constant63 = 1;
    public final static int constant64 = 4;
    public final static int constant65 = 2;
    public final static int constant66 = 5;
    public final static int constant67 = 0;
    public final static int constant68 = 5;
    public final static int constant69 = 6;
    public final static int constant70 = 1;
    public final static int constant71 = 6;
    public final static int constant72 = 7;
    public final static int constant73 = 2;
    public final static int constant74 = 7;
    public final static int constant75 = 8;
    public final static int constant76 = 3;
    public final static int constant77 = 9;
    public final static int constant78 = 4;
    public final static int constant79 = 10;
    public final static int constant80 = 5;
    public final static int constant81 = 0;
    /**
     * 11 needs an array of at least 12 elements. For example, idArray31 and idArray61 have exactly
     * 12, so 11 is their last valid index.
     */
    public final static int constant82 = 11;
    /**
     * The arrays are final only as references, so their elements can still be written. Each array
     * is one object shared by every reader, so a write to it is seen everywhere. idArray01 is
     * idArray02 without 2130969009 and 2130969010. For example, 2130969012 is at index 3 here but
     * at index 5 in idArray02.
     */
    public final static int[] idArray01 = new int[]{
            2130968752,
            2130968754,
            2130968758,
            2130969012,
            2130969013};
    /**
     * The two extra ids sort before 2130969012, at indices 3 and 4, which moves it from 3 to 5.
     * The last valid index is 6.
     */
    public final static int[] idArray02 = new int[]{
            2130968752,
            2130968754,
            2130968758,
            2130969009,
            2130969010,
            2130969012,
            2130969013};
    /**
     * 29 elements, all from the larger band, so the last valid index is 28.
     */
    public final static int[] idArray03 = new int[]{
            2130968675,
            2130968678,
            2130968679,
            2130968740,
            2130968741,
            2130968742,
            2130968743,
            2130968744,
            2130968745,
            2130968747,
            2130968760,
            2130968761,
            2130968797,
            2130968828,
            2130968829,
            2130968831,
            2130968832,
            2130968833,
            2130968846,
            2130968851,
            2130968892,
            2130968922,
            2130968957,
            2130968975,
            2130968976,
            2130969036,
            2130969039,
            2130969077,
            2130969088};
    /**
     * A single element, so only index 0 is valid. The same id, 16842931, is the first element of
     * idArray42.
     */
    public final static int[] idArray04 = new int[]{
            16842931};
    /**
     * All 11 ids also appear in idArray09, which adds seven more. Because added ids such as
     * 16843033 sort in between, positions differ. For example, 16843087 is at index 4 here but at
     * index 5 in idArray09.
     */
    public final static int[] idArray05 = new int[]{
            16842902,
            16842903,
            16842904,
            16842927,
            16843087,
            16843091,
            16843287,
            16843288,
            16843692,
            2130968896,
            2130968918};
    public final static int[] idArray06 = new int[]{
            16843071};
    /**
     * Length 0. A loop over it runs zero times, and any index, 0 included, throws
     * ArrayIndexOutOfBoundsException.
     */
    public final static int[] idArray07 = new int[]{};
    /**
     * Five of its six ids (2130968675, 2130968678, 2130968828, 2130969039, 2130969088) also occur
     * in idArray03. 2130968722 does not.
     */
    public final static int[] idArray08 = new int[]{
            2130968675,
            2130968678,
            2130968722,
            2130968828,
            2130969039,
            2130969088};
    /**
     * 18 elements. Thirteen smaller-band ids fill indices 0 to 12, and five larger-band ids fill
     * indices 13 to 17.
     */
    public final static int[] idArray09 = new int[]{
            16842902,
            16842903,
            16842904,
            16842927,
            16843033,
            16843087,
            16843091,
            16843173,
            16843287,
            16843288,
            16843692,
            16843840,
            16843848,
            2130968700,
            2130968842,
            2130968896,
            2130968918,
            2130968973};
    /**
     * Two ids, so indices 0 and 1 are the only valid ones.
     */
    public final static int[] idArray10 = new int[]{
            2130968802,
            2130968847};
    /**
     * 8 elements. Index 0 is the only smaller-band id; indices 1 to 7 are larger-band ids.
     */
    public final static int[] idArray11 = new int[]{
            16842994,
            2130968698,
            2130968699,
            2130968881,
            2130968882,
            2130968919,
            2130969016,
            2130969018};
    /**
     * Same contents as idArray65, but built by a separate new int[], so it is a separate object. A
     * write into one is not seen through the other, and an == comparison between them is false.
     */
    public final static int[] idArray12 = new int[]{
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533};
    /**
     * 16843161 is at index 1 here, at index 0 in idArray14, and the only element of idArray66.
     */
    public final static int[] idArray13 = new int[]{
            16842960,
            16843161};
    public final static int[] idArray14 = new int[]{
            16843161,
            16843849,
            16843850,
            16843851};
    /**
     * 16843033 opens this array and idArray25. It sits at index 4 in idArray09 and index 1 in
     * idArray26.
     */
    public final static int[] idArray15 = new int[]{
            16843033,
            2130969031,
            2130969075,
            2130969076};
    public final static int[] idArray16 = new int[]{
            16843074,
            2130969072,
            2130969073,
            2130969074};
    /**
     * Seven smaller-band ids. Its first id, 16842804, also opens idArray18.
     */
    public final static int[] idArray17 = new int[]{
            16842804,
            16843117,
            16843118,
            16843119,
            16843120,
            16843666,
            16843667};
    /**
     * 21 elements, last index 20. It holds all four larger-band ids of idArray70, but at indices
     * 15, 16, 19 and 20 here versus 12 to 15 there. The ids 2130968854 and 2130968876 sit between
     * them here.
     */
    public final static int[] idArray18 = new int[]{
            16842804,
            2130968670,
            2130968671,
            2130968672,
            2130968673,
            2130968674,
            2130968778,
            2130968779,
            2130968780,
            2130968781,
            2130968783,
            2130968784,
            2130968785,
            2130968786,
            2130968812,
            2130968814,
            2130968823,
            2130968854,
            2130968876,
            2130969052,
            2130969064};
    /**
     * The largest array: 125 elements, last index 124. Two smaller-band ids sit at indices 0 and
     * 1, followed by 123 larger-band ids. Its final value, 2130969114, is the largest in the class
     * and still below Integer.MAX_VALUE (2147483647), so it fits an int.
     */
    public final static int[] idArray19 = new int[]{
            16842839,
            16842926,
            2130968576,
            2130968577,
            2130968578,
            2130968579,
            2130968580,
            2130968581,
            2130968582,
            2130968583,
            2130968584,
            2130968585,
            2130968586,
            2130968587,
            2130968588,
            2130968590,
            2130968591,
            2130968592,
            2130968593,
            2130968594,
            2130968595,
            2130968596,
            2130968597,
            2130968598,
            2130968599,
            2130968600,
            2130968601,
            2130968602,
            2130968603,
            2130968604,
            2130968605,
            2130968606,
            2130968611,
            2130968656,
            2130968657,
            2130968658,
            2130968659,
            2130968669,
            2130968690,
            2130968691,
            2130968692,
            2130968693,
            2130968694,
            2130968695,
            2130968702,
            2130968703,
            2130968707,
            2130968708,
            2130968726,
            2130968727,
            2130968728,
            2130968729,
            2130968730,
            2130968731,
            2130968732,
            2130968733,
            2130968734,
            2130968736,
            2130968746,
            2130968751,
            2130968756,
            2130968757,
            2130968762,
            2130968764,
            2130968790,
            2130968791,
            2130968793,
            2130968794,
            2130968796,
            2130968831,
            2130968841,
            2130968877,
            2130968878,
            2130968879,
            2130968880,
            2130968883,
            2130968884,
            2130968885,
            2130968886,
            2130968887,
            2130968888,
            2130968889,
            2130968890,
            2130968891,
            2130968950,
            2130968951,
            2130968952,
            2130968956,
            2130968958,
            2130968980,
            2130968985,
            2130968986,
            2130968987,
            2130968996,
            2130969001,
            2130969003,
            2130969004,
            2130969022,
            2130969023,
            2130969048,
            2130969053,
            2130969054,
            2130969055,
            2130969056,
            2130969057,
            2130969058,
            2130969059,
            2130969060,
            2130969062,
            2130969063,
            2130969090,
            2130969091,
            2130969092,
            2130969093,
            2130969102,
            2130969105,
            2130969106,
            2130969107,
            2130969108,
            2130969109,
            2130969110,
            2130969111,
            2130969112,
            2130969113,
            2130969114};
    /**
     * 2130969003 here at index 1 is also an element of idArray19.
     */
    public final static int[] idArray20 = new int[]{
            16843534,
            2130969003};
    public final static int[] idArray21 = new int[]{
            2130968858};
    public final static int[] idArray22 = new int[]{
            2130968663};
    public final static int[] idArray23 = new int[]{
            2130968979,
            2130969006};
    /**
     * All six ids appear in idArray68, which inserts 16843627 and 16843628 after the first three.
     * That moves 2130968759 from index 3 here to index 5 there.
     */
    public final static int[] idArray24 = new int[]{
            16843247,
            16843248,
            16843249,
            2130968759,
            2130969042,
            2130969043};
    /**
     * 15 elements: one smaller-band id at index 0, then fourteen larger-band ids at indices 1 to
     * 14.
     */
    public final static int[] idArray25 = new int[]{
            16843033,
            2130968710,
            2130968711,
            2130968712,
            2130968713,
            2130968714,
            2130968715,
            2130968716,
            2130968717,
            2130968718,
            2130968843,
            2130968844,
            2130968845,
            2130969005,
            2130969030};
    public final static int[] idArray26 = new int[]{
            16842981,
            16843033,
            16843173,
            16843840,
            16843848,
            2130968700,
            2130968842,
            2130968973};
    public final static int[] idArray27 = new int[]{
            16843173,
            16843551,
            16844359,
            2130968664,
            2130968853};
    /**
     * Exactly 20 elements, so 19 is the highest index it accepts.
     */
    public final static int[] idArray28 = new int[]{
            2130968676,
            2130968677,
            2130968684,
            2130968685,
            2130968686,
            2130968687,
            2130968688,
            2130968689,
            2130968830,
            2130968834,
            2130968981,
            2130968982,
            2130968983,
            2130968984,
            2130969061,
            2130969065,
            2130969066,
            2130969078,
            2130969085,
            2130969089};
    public final static int[] idArray29 = new int[]{
            16843015,
            2130968696,
            2130968704,
            2130968705};
    public final static int[] idArray30 = new int[]{
            2130969099};
    public final static int[] idArray31 = new int[]{
            16843250,
            16843251,
            16843252,
            16843253,
            16843254,
            16843255,
            2130968752,
            2130968753,
            2130968754,
            2130968758,
            2130968925,
            2130968960};
    /**
     * Thirteen consecutive ids from 2130968765 to 2130968777. For example, 2130968770 is at index
     * 5.
     */
    public final static int[] idArray32 = new int[]{
            2130968765,
            2130968766,
            2130968767,
            2130968768,
            2130968769,
            2130968770,
            2130968771,
            2130968772,
            2130968773,
            2130968774,
            2130968775,
            2130968776,
            2130968777};
    public final static int[] idArray33 = new int[]{
            2130968667,
            2130968668,
            2130968682,
            2130968725,
            2130968782,
            2130968826,
            2130969021,
            2130969068};
    public final static int[] idArray34 = new int[]{
            2130969101};
    /**
     * Seven consecutive ids from 2130968815 to 2130968821, at indices 0 to 6.
     */
    public final static int[] idArray35 = new int[]{
            2130968815,
            2130968816,
            2130968817,
            2130968818,
            2130968819,
            2130968820,
            2130968821};
    public final static int[] idArray36 = new int[]{
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130968813,
            2130968822,
            2130968823,
            2130968824,
            2130969098};
    /**
     * idArray38 is this array without 16842960. So 16842961 is at index 2 here and at index 1
     * there.
     */
    public final static int[] idArray37 = new int[]{
            16842755,
            16842960,
            16842961};
    public final static int[] idArray38 = new int[]{
            16842755,
            16842961};
    public final static int[] idArray39 = new int[]{
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051};
    public final static int[] idArray40 = new int[]{
            16843173,
            16844052};
    public final static int[] idArray41 = new int[]{
            16842927,
            16842948,
            16843046,
            16843047,
            16843048,
            2130968761,
            2130968763,
            2130968898,
            2130969011};
    public final static int[] idArray42 = new int[]{
            16842931,
            16842996,
            16842997,
            16843137};
    public final static int[] idArray43 = new int[]{
            16843436,
            16843437};
    /**
     * The four ids of idArray48 followed by 2130969101 at index 4. 2130969101 is also the only
     * element of idArray34.
     */
    public final static int[] idArray44 = new int[]{
            16842930,
            16843256,
            2130968800,
            2130968801,
            2130969101};
    public final static int[] idArray45 = new int[]{
            16842766,
            16842960,
            16843156,
            16843230,
            16843231,
            16843232};
    /**
     * 23 elements. Thirteen smaller-band ids fill indices 0 to 12, and ten larger-band ids fill
     * indices 13 to 22.
     */
    public final static int[] idArray46 = new int[]{
            16842754,
            16842766,
            16842960,
            16843014,
            16843156,
            16843230,
            16843231,
            16843233,
            16843234,
            16843235,
            16843236,
            16843237,
            16843375,
            2130968589,
            2130968607,
            2130968608,
            2130968665,
            2130968739,
            2130968836,
            2130968837,
            2130968929,
            2130969008,
            2130969094};
    public final static int[] idArray47 = new int[]{
            16842926,
            16843052,
            16843053,
            16843054,
            16843055,
            16843056,
            16843057,
            2130968972,
            2130969034};
    public final static int[] idArray48 = new int[]{
            16842930,
            16843256,
            2130968800,
            2130968801};
    /**
     * Thirteen consecutive ids from 2130968937 to 2130968949, at indices 0 to 12.
     */
    public final static int[] idArray49 = new int[]{
            2130968937,
            2130968938,
            2130968939,
            2130968940,
            2130968941,
            2130968942,
            2130968943,
            2130968944,
            2130968945,
            2130968946,
            2130968947,
            2130968948,
            2130968949};
    public final static int[] idArray50 = new int[]{
            2130968857,
            2130968860,
            2130968862,
            2130968864,
            2130968865,
            2130968867,
            2130968868,
            2130968871,
            2130968872,
            2130968874};
    public final static int[] idArray51 = new int[]{
            16843126,
            16843465,
            2130968932};
    public final static int[] idArray52 = new int[]{
            2130969033};
    /**
     * 36 elements. Sixteen smaller-band ids fill indices 0 to 15, and twenty larger-band ids fill
     * indices 16 to 35.
     */
    public final static int[] idArray53 = new int[]{
            16842754,
            16842765,
            16842766,
            16842994,
            16843233,
            16843238,
            16843240,
            16843241,
            16843242,
            16843243,
            16843244,
            16843245,
            16843246,
            16843491,
            16844124,
            16844129,
            2130968660,
            2130968662,
            2130968749,
            2130968750,
            2130968798,
            2130968799,
            2130968825,
            2130968833,
            2130968835,
            2130968850,
            2130968852,
            2130968855,
            2130968930,
            2130968954,
            2130969002,
            2130969007,
            2130969019,
            2130969041,
            2130969077,
            2130969104};
    /**
     * Same four ids as idArray55, but a distinct array object, so a write to one does not change
     * the other.
     */
    public final static int[] idArray54 = new int[]{
            16842994,
            16843049,
            16843050,
            2130968661};
    public final static int[] idArray55 = new int[]{
            16842994,
            16843049,
            16843050,
            2130968661};
    public final static int[] idArray56 = new int[]{
            16843239,
            2130968848,
            2130968931};
    public final static int[] idArray57 = new int[]{
            16843039,
            16843040,
            2130968895,
            2130968897};
    /**
     * 17 elements. The ten consecutive ids 2130968962 to 2130968971 occupy indices 4 to 13.
     */
    public final static int[] idArray58 = new int[]{
            2130968706,
            2130968755,
            2130968792,
            2130968795,
            2130968962,
            2130968963,
            2130968964,
            2130968965,
            2130968966,
            2130968967,
            2130968968,
            2130968969,
            2130968970,
            2130968971,
            2130969000,
            2130969046,
            2130969047};
    public final static int[] idArray59 = new int[]{
            2130968737};
    public final static int[] idArray60 = new int[]{
            2130968933,
            2130968936};
    public final static int[] idArray61 = new int[]{
            16842948,
            16842987,
            16842993,
            2130968805,
            2130968806,
            2130968807,
            2130968808,
            2130968809,
            2130968856,
            2130968990,
            2130969020,
            2130969032};
    /**
     * 17 elements. Four smaller-band ids fill indices 0 to 3, and thirteen larger-band ids fill
     * indices 4 to 16.
     */
    public final static int[] idArray62 = new int[]{
            16842970,
            16843039,
            16843296,
            16843364,
            2130968721,
            2130968738,
            2130968748,
            2130968827,
            2130968838,
            2130968855,
            2130968977,
            2130968978,
            2130968994,
            2130968995,
            2130969035,
            2130969040,
            2130969103};
    public final static int[] idArray63 = new int[]{
            16842994,
            16843062,
            2130968616,
            2130968917,
            2130968999,
            2130969014,
            2130969100};
    public final static int[] idArray64 = new int[]{
            16842930,
            16843126,
            16843131,
            16843362,
            2130968957};
    public final static int[] idArray65 = new int[]{
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533};
    /**
     * A single element, 16843161, which is also in idArray13 and idArray14.
     */
    public final static int[] idArray66 = new int[]{
            16843161};
    public final static int[] idArray67 = new int[]{
            16843044,
            16843045,
            16843074,
            2130969015,
            2130969029,
            2130969044,
            2130969045,
            2130969049,
            2130969069,
            2130969070,
            2130969071,
            2130969095,
            2130969096,
            2130969097};
    /**
     * Same ten ids as idArray69, but separately allocated. Indices 0 to 4 hold smaller-band ids
     * and indices 5 to 9 hold larger-band ids.
     */
    public final static int[] idArray68 = new int[]{
            16843247,
            16843248,
            16843249,
            16843627,
            16843628,
            2130968759,
            2130969042,
            2130969043,
            2130969050,
            2130969051};
    public final static int[] idArray69 = new int[]{
            16843247,
            16843248,
            16843249,
            16843627,
            16843628,
            2130968759,
            2130969042,
            2130969043,
            2130969050,
            2130969051};
    /**
     * 16 elements, last index 15. Indices 0 to 11 hold smaller-band ids, and the four larger-band
     * ids sit at indices 12 to 15.
     */
    public final static int[] idArray70 = new int[]{
            16842901,
            16842902,
            16842903,
            16842904,
            16842906,
            16842907,
            16843105,
            16843106,
            16843107,
            16843108,
            16843692,
            16844165,
            2130968814,
            2130968823,
            2130969052,
            2130969064};
    /**
     * 30 elements. Two smaller-band ids sit at indices 0 and 1, and index 29 holds 2130969087.
     */
    public final static int[] idArray71 = new int[]{
            16842927,
            16843072,
            2130968697,
            2130968723,
            2130968724,
            2130968740,
            2130968741,
            2130968742,
            2130968743,
            2130968744,
            2130968745,
            2130968892,
            2130968893,
            2130968894,
            2130968916,
            2130968920,
            2130968921,
            2130968957,
            2130969036,
            2130969037,
            2130969038,
            2130969077,
            2130969079,
            2130969080,
            2130969081,
            2130969082,
            2130969083,
            2130969084,
            2130969086,
            2130969087};
    /**
     * Begins with 16842752, the smallest value in the class.
     */
    public final static int[] idArray72 = new int[]{
            16842752,
            16842970,
            2130968934,
            2130968935,
            2130969067};
    public final static int[] idArray73 = new int[]{
            16842964,
            2130968680,
            2130968681};
    public final static int[] idArray74 = new int[]{
            16842960,
            16842994,
            16842995};
    public final static int[] idArray75 = new int[]{
            2130968988,
            2130968991};
    public final static int[] idArray76 = new int[]{
            2130968609,
            2130968789,
            2130969017};
    public final static int[] idArray77 = new int[]{
            2130968924,
            2130968927,
            2130968928,
            2130968959};
    public final static int[] idArray78 = new int[]{
            2130968788,
            2130968953};
    /**
     * 12 elements, so constant82 (11) would be its last valid index. Four smaller-band ids come
     * before eight larger-band ones.
     */
    public final static int[] idArray79 = new int[]{
            16843017,
            16843018,
            16843264,
            16843885,
            2130968859,
            2130968861,
            2130968863,
            2130968866,
            2130968869,
            2130968870,
            2130968873,
            2130968875};
    public final static int[] idArray80 = new int[]{
            2130968923};
    /**
     * Three larger-band ids at indices 0 to 2. Any index of 3 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    public final static int[] idArray81 = new int[]{
            2130968683,
            2130968719,
            2130968993};
}

/**
 * One record a chapter, indexed by the chapter number; byte 0 is the kind: 0 ending (script),
 * 2 tower floors on a grid, 3 room with placed units, 4 room with door exits.
 * Door sides are the facings the player walks them with: 3 up-left (LEFT key), -4 up-right (UP),
 * 4 down-left (DOWN), -3 down-right (RIGHT). Kind 4: {4, _, script, _, _, room, open 3, -4, 4, -3,
 * then per side in that order (next chapter or -127, _, entry facing by the side arrived from)}.
 * Kind 3: {3, _, script, next, room, groups, (type, level, count) per group, (facing, col, row,
 * xoff, yoff) per unit}; the units are placed when the chapter's script has ended, where it leaves
 * its own. Kind 2: {2, _, script, next, _, set, floors, (layout, _, chance%, (threshold, type,
 * level)...) per floor, event}; events on the last floor: {0, n, (unit type, script)...} NPCs
 * met in random cells, {1, n, (item, script)...} items picked there, {2, kills, script} a kill
 * count, {3, _, script} its goal cell.
 */
final class LevelData {
    static final byte[][] cellTypes = {
        /* 0 intro, script 0, up-right door (-4) -> 2 */ {4, 0, 0, 0, 0, 21, 1, 1, 1, 1, -127, 0, 0, 2, 0, 0, -127, 0, 0, -127, 0, 0},
        /* 1 script 6, up-right door (-4) -> 3 */ {4, 0, 6, 0, 0, 23, 1, 1, 1, 1, -127, 0, 0, 3, 0, 0, -127, 0, 0, -127, 0, 0},
        /* 2 script 1, then its two knights -> 1 */ {3, 0, 1, 1, 23, 1, 1, 1, 2, 4, 10, 9, 8, 20, 4, 11, 10, 8, 20},
        /* 3 script 2, up-right (-4) and down-left (4) doors -> 14 */ {4, 0, 2, 0, 0, 3, 1, 1, 1, 1, -127, 0, 0, 14, 0, 0, 14, 0, 0, -127, 0, 0},
        /* 4 filler */ {4, 0, -1, 0, 0, 0, 1, 1, 1, 1, 7, 0, 3, 7, 0, -4, 7, 0, 4, 7, 0, -3},
        /* 5 any door -> 7 */ {4, 0, -1, 0, 0, 0, 1, 1, 1, 1, 7, 0, 3, 7, 0, -4, 7, 0, 4, 7, 0, -3},
        /* 6 filler */ {4, 0, -1, 0, 0, 0, 1, 1, 1, 1, 7, 0, 3, 7, 0, -4, 7, 0, 4, 7, 0, -3},
        /* 7 script 3, up-left door (3) -> 8 */ {4, 0, 3, 0, 0, 24, 1, 0, 0, 0, 8, 0, 0, -127, 0, 0, -127, 0, 0, -127, 0, 0},
        /* 8 any door -> 9 */ {4, 0, -1, 0, 0, 0, 1, 1, 1, 1, 9, 0, 3, 9, 0, -4, 9, 0, 4, 9, 0, -3},
        /* 9 script 4, then the boss it leaves -> 10 */ {3, 0, 4, 10, 2, 1, 4, 1, 1, -3, 6, 10, 0, 12},
        /* 10 ending, script 5 */ {0, 5},
        /* 11 filler */ {4, 0, -1, 0, 0, 0, 1, 1, 1, 1, 7, 0, 3, 7, 0, -4, 7, 0, 4, 7, 0, -3},
        /* 12 timed resume point, up-left door (3) -> 8 */ {4, 0, -1, 0, 0, 24, 1, 0, 0, 0, 8, 0, 0, -127, 0, 0, -127, 0, 0, -127, 0, 0},
        /* 13 filler */ {4, 0, -1, 0, 0, 0, 1, 1, 1, 1, 7, 0, 3, 7, 0, -4, 7, 0, 4, 7, 0, -3},
        /* 14 tower floors 1-2, goal -> script 7 */ {2, 0, -1, 15, 0, 0, 2, 0, 0, 50, 100, 1, 1, 1, 0, 50, 60, 1, 1, 100, 0, 1, 3, 0, 7},
        /* 15 any door -> 16 */ {4, 0, -1, 0, 0, 1, 1, 1, 1, 1, 16, 0, 3, 16, 0, -4, 16, 0, 4, 16, 0, -3},
        /* 16 tower floors 3-4, goal -> 5 */ {2, 0, -1, 5, 0, 0, 2, 2, 0, 60, 100, 0, 1, 3, 0, 60, 100, 1, 1, 3, 0, -1}};
}

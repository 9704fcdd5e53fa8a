/*
 * The game's options. MainCanvas keeps one as settings; the music and sfx flags themselves live in
 * MainCanvas and its "IKFEP1" record store.
 */
package unnamed;

public class Options {
}

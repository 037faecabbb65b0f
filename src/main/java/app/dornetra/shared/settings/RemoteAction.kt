/*
 * Lists the actions a remote key can be set to, each with a readable label; being serializable, a
 * value is encoded by its constant name, so renaming a constant changes its stored form.
 */
package app.dornetra.shared.settings

import kotlinx.serialization.Serializable

/** What a key on the remote can do. */
@Serializable
enum class RemoteAction(val label: String) {
    NextChannel("Next channel"),
    PreviousChannel("Previous channel"),
    LastChannel("Last channel watched"),
    MiniGuide("Mini guide"),
    TvGuide("TV guide"),
    Channels("Channel list"),
    PlayPause("Play or pause"),
    BackToLive("Back to live"),
    Audio("Audio track"),
    Captions("Subtitles"),
    Picture("Picture size"),
    Stats("Stats for nerds"),
    Chat("Live chat"),
    SleepTimer("Sleep timer"),
    Nothing("Do nothing"),
}

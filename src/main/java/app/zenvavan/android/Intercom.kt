/*
 * Keeps the calls between slots, keyed by id in creation order, and answers lookups about who is
 * inside, being rung, or the line of a call. Each Call tracks who is inside, who is still ringing,
 * and an optional line. add rings another slot into an existing call, and left removes a slot and
 * drops the call once it can connect nobody.
 */
package app.zenvavan.android

class Intercom {

  class Call(
    val id: String,
    val from: String,
    val to: String,
    at: Long,

    var group: Boolean = false,

    val line: String? = null,
  ) {
    var state = State.RINGING

    val lost = hashMapOf<String, Long>()

    fun isIn(slot: String): Boolean = slot in inside

    /** The caller is inside from the start, unless the call came in over a line. */
    val inside = linkedSetOf<String>().apply { if (line == null) add(from) }

    /** Slots still being rung, with the time they were rung. */
    val ringingOn = mutableMapOf(to to at)
    val answered = hashSetOf<String>()

    /** Everyone inside or being rung, plus the line when there is one. */
    val devices: Int get() = inside.size + ringingOn.size + (if (line != null) 1 else 0)
    val everyone: List<String> get() = inside.toList() + ringingOn.keys

    fun ringsOn(slot: String) = slot in ringingOn
  }

  enum class State { RINGING, ACTIVE }

  @Synchronized
  fun all() = calls.values.toList()

  @Synchronized
  fun byId(id: String) = calls[id]

  @Synchronized
  fun of(slot: String?): Call? =
    slot?.let { calls.values.firstOrNull { c -> slot in c.inside || slot in c.ringingOn } }

  @Synchronized
  fun lineOf(slot: String?) = slot?.let { calls.values.firstOrNull { c -> c.line == slot } }

  @Synchronized
  fun ringingOn(id: String, slot: String?): Boolean =
    slot != null && calls[id]?.ringsOn(slot) == true

  enum class Route {
    PASS,
    ANSWER,
    END,
    DROP,
    BUSY,
  }

  enum class SimMessage {
    AS_IS,
    LINE,
    NONE,
  }

  val talking: Boolean
    @Synchronized get() = calls.values.any { it.state == State.ACTIVE }

  /** Rings [other] into the call that [by] is in, turning it into a group call. */
  @Synchronized
  fun add(by: String, other: String, at: Long, isBusy: (String) -> Boolean): Pair<Call?, String?> {
    val busy =
      of(by)
      ?: lineOf(by)
      ?: return null to "in_call"
    // A slot that is only being rung is found by of but fails this check, so it cannot add others
    // until it is inside.
    if (!busy.isIn(by) && busy.line != by) return null to "in_call"

    if (other == by || busy.isIn(other) || busy.ringsOn(other)) return null to "self"
    if (busy.devices >= 5) return null to "full"

    // Checks the calls here first, then the caller's isBusy predicate for state kept elsewhere.
    if (of(other) != null || isBusy(other)) return null to "busy"
    busy.group = true
    busy.ringingOn[other] = at
    return busy to null
  }

  sealed class Leave {
    class Ended(val call: Call, val slot: String) : Leave()
    class Left(val call: Call, val slot: String) : Leave()
    object None : Leave()
  }

  sealed class Lost {
    class Ended(val call: Call) : Lost()
    object Nothing : Lost()
    class Waiting(val call: Call) : Lost()
  }

  sealed class Start {
    class Joined(val call: Call) : Start()
    class Refused(val reason: String) : Start()
    class Ringing(val call: Call) : Start()
  }

  sealed class GroupStart {
    class Ringing(val call: Call, val busyOnes: List<String>) : GroupStart()
    class Refused(val reason: String) : GroupStart()
  }

  val calls = linkedMapOf<String, Call>()
  val newId: () -> String = Companion::nextId

  /** Takes [slot] out of the call, and ends the call when it has nobody left to connect. */
  @Synchronized
  fun left(call: Call, slot: String): Leave {
    call.inside -= slot
    call.ringingOn -= slot
    call.lost -= slot
    // Without a line, someone must stay inside plus either a second person inside or someone still
    // rung. For example, if the only callee declines, the caller is left alone with nobody rung,
    // so the call ends.
    val goesOn =
      if (call.line != null) call.inside.isNotEmpty() || call.ringingOn.isNotEmpty()
      else call.inside.isNotEmpty() && (call.inside.size >= 2 || call.ringingOn.isNotEmpty())
    if (goesOn) return Leave.Left(call, slot)
    calls -= call.id
    return Leave.Ended(call, slot)
  }

  companion object {
    private var counter = 0

    @Synchronized
    fun nextId(): String = "i" + System.currentTimeMillis().toString(36) + counter++
  }
}

// Stand-in server: goals with their steps (tasks carrying the goal's id), progress and due labels computed from them.
package stubs.server

import java.time.temporal.*
import kotlinx.serialization.json.*

fun goalJson(u: User, store: Store, g: Goal): JsonObject {
    val steps = u.tasks.filter { it.goalId == g.id && it.status in setOf("open", "done") }
    val done = steps.count { it.status == "done" }
    val open = steps.size - done
    val target = g.targetValue?.takeIf { it > 0 }
    fun number(d: Double) = if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()
    val days = g.dueAt?.let { ChronoUnit.DAYS.between(store.today(), store.dayOf(it)) }
    return obj(
        "id" to g.id, "title" to g.title, "targetValue" to g.targetValue, "currentValue" to g.currentValue, "unit" to g.unit,
        "dueAt" to g.dueAt, "status" to g.status, "entityName" to g.entityName,
        "areaName" to u.areas.firstOrNull { it.id == g.areaId }?.name, "tasksOpen" to open, "tasksDone" to done,
        "tasks" to steps.map { obj("id" to it.id, "title" to it.title, "dueAt" to it.dueAt, "status" to it.status) },
        "progress" to (target?.let { ((g.currentValue ?: 0.0) / it).coerceIn(0.0, 1.0) } ?: if (steps.isEmpty()) null else done.toDouble() / steps.size),
        "progressLabel" to (target?.let { "${number(g.currentValue ?: 0.0)} / ${number(it)}${g.unit?.let { u -> " $u" }.orEmpty()}" }
            ?: if (steps.isEmpty()) null else "$done étape${if (done > 1) "s" else ""} sur ${steps.size}"),
        "dueLabel" to days?.let {
            when {
                it < 0 -> "échéance dépassée de ${-it} jour${if (it < -1) "s" else ""}"
                it == 0L -> "échéance aujourd'hui"
                it == 1L -> "échéance demain"
                else -> "dans $it jours"
            }
        },
        "needsTasks" to (g.status == "active" && open == 0),
    )
}

private fun applyGoalChanges(call: Call, u: User, g: Goal) = with(call) {
    str("title")?.takeIf { it.isNotBlank() }?.let { g.title = it.trim() }
    if (has("targetValue")) g.targetValue = double("targetValue")
    if (has("currentValue")) g.currentValue = double("currentValue")
    if (has("unit")) g.unit = str("unit")?.takeIf { it.isNotBlank() }
    if (has("dueAt")) g.dueAt = time("dueAt")
    str("status")?.let { g.status = it }
    if (has("areaId")) g.areaId = int("areaId")?.also { u.area(it) }
}

fun Router.goalRoutes() {
    get("api/m/goals") {
        val status = query["status"] ?: "active"
        obj("goals" to user.goals.filter { status == "all" || (status == "active") == (it.status == "active") }.map { goalJson(user, store, it) })
    }
    post("api/m/goals") {
        val g = Goal(store.nextId(), str("title")?.trim().orEmpty().ifEmpty { throw HttpError(400, "Le titre est vide.") })
        applyGoalChanges(this, user, g)
        user.goals += g
        obj("goal" to goalJson(user, store, g))
    }
    get("api/m/goals/{id}") { obj("goal" to goalJson(user, store, user.goal(id()))) }
    patch("api/m/goals/{id}") {
        val g = user.goal(id())
        applyGoalChanges(this, user, g)
        obj("goal" to goalJson(user, store, g))
    }
    delete("api/m/goals/{id}") {
        val g = user.goal(id())
        user.goals.remove(g)
        user.tasks.filter { it.goalId == g.id }.forEach { it.goalId = null }
        ok()
    }
}

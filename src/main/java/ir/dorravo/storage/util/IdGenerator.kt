package ir.dorravo.storage.util

import ir.dorravo.storage.RandomIdGenerator

object IdGenerator {
    fun generateId(length: Int): String = RandomIdGenerator.randomString(length)
}

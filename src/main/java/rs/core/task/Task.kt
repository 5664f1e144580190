package rs.core.task

typealias Task = Task2

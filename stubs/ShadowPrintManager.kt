// Stand-in for Android's print spooler, which Robolectric leaves out: keeps each print job that the
// app hands to PrintManager (name, document, attributes) instead of printing it.
package ru.zaldeto.app

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PrintManager::class)
class ShadowPrintManager {
    class Job(val name: String, val document: PrintDocumentAdapter?, val attributes: PrintAttributes)

    @Implementation
    fun print(name: String, document: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        jobs += Job(name, document, attributes ?: PrintAttributes.Builder().build())
        println("printer: job \"$name\" ${attributes?.mediaSize?.id ?: ""}")
        return null
    }

    companion object {
        val jobs = mutableListOf<Job>()
    }
}

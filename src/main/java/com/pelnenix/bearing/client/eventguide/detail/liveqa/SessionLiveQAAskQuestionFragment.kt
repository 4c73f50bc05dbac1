/*
 * Takes a question typed by the user and submits it. The submit button is enabled only while the
 * text is not blank. A press disables it, shows a progress dialog and launches the posting in a
 * coroutine of the fragment's own scope, which onDestroy cancels. The SupervisorJob keeps one
 * failed child coroutine from cancelling the whole scope.
 */
package com.pelnenix.bearing.client.eventguide.detail.liveqa

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.pelnenix.bearing.R
import com.pelnenix.util.coroutines.Dispatchers

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Asks a question in a session's Live Q&A (nx://questionSubmission with "post_question_url"): the question is posted
 * there; on success the screen closes with RESULT_OK, otherwise it tells the user and the question stays.
 */
class SessionLiveQAAskQuestionFragment : Fragment(),
        CoroutineScope by CoroutineScope(Dispatchers.Main + SupervisorJob() + CoroutineName("LiveQAQuestion")) {

    private var question: EditText? = null
    private var submit: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.view_live_qa_ask_question, container, false)
        question = view.findViewById(R.id.live_qa_question_text)
        submit = view.findViewById(R.id.live_qa_submit_button)
        // Starts disabled because the field starts empty and the watcher below only reacts to
        // edits.
        submit?.isEnabled = false
        question?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Blank text, such as only spaces, keeps the button disabled. Any edit that leaves
                // non-blank text turns it on again, even after a submission disabled it.
                submit?.isEnabled = !s.isNullOrBlank()
            }
        })
        submit?.setOnClickListener { submitQuestion() }
        return view
    }

    override fun onStart() {
        super.onStart()
        activity?.setTitle(R.string.session_detail_live_q_a_title)
    }

    private fun submitQuestion() {
        // Without a post url the press does nothing and the button stays enabled.
        val url = arguments?.getString("post_question_url") ?: return
        val text = question?.text?.toString()?.trim() ?: return
        if (text.isEmpty()) {
            return
        }
        // Disabled before the dialog and the launch so that further taps cannot post the same
        // question twice; enableSubmitButton turns it back on.
        submit?.isEnabled = false
        activity?.supportFragmentManager?.let { ProgressDialogFragment().show(it, "progressDialogTag") }
        // The posting gets the url, this fragment and the trimmed text, and runs in this
        // fragment's scope, so onDestroy cancels it if it is still running.
        launch { SessionLiveQAAskQuestionFragmentSubmitQuestionInlinedLetLambda1(url, this@SessionLiveQAAskQuestionFragment, text).invoke(this) }
    }

    fun enableSubmitButton() {
        submit?.isEnabled = true
    }

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }

    /** Shown while the question is being posted. */
    class ProgressDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return ProgressDialog(activity).apply {
                setMessage(getString(R.string.live_q_a_question_submitting))
                isIndeterminate = true
            }
        }
    }
}

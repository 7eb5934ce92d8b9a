/*
 * Prefills the name field from the batch passed in, sends the new name through
 * BatchViewModel.editBatch on save, and on the server's answer hands the saved batch back to the
 * caller and closes. Failures stay on this screen through Utils.showError, so the user can retry.
 */
package com.talnenia.connect.admin.views.batch.activity

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.connect.talnenia.R
import com.google.android.material.button.MaterialButton
import com.talnenia.connect.admin.model.batch.RespBatchesInOrganisation
import com.talnenia.connect.admin.views.batch.viewmodel.BatchViewModel
import com.talnenia.connect.utils.Utils
import org.koin.android.ext.android.inject

/** Edits the batch given as "current_batch" and returns it, as saved, with its "batchID". */
class BatchCreateActivity : AppCompatActivity() {
    /**
     * Koin's factory gives this screen its own view model, so only this screen's requests reach
     * these observers.
     */
    private val batchViewModel: BatchViewModel by inject()
    private val utils: Utils by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch_create)
        val batch = intent.getParcelableExtra<RespBatchesInOrganisation.Batche>("current_batch")
        val etBatchName = findViewById<EditText>(R.id.etBatchName)
        etBatchName.setText(batch?.name)
        findViewById<MaterialButton>(R.id.btnSaveBatch).setOnClickListener {
            // Without a batch extra, the id sent is empty.
            batchViewModel.editBatch(batch?._id ?: "", etBatchName.text.toString())
        }
        batchViewModel.editBatchResponse().observe(this) {
            setResult(RESULT_OK, Intent().putExtra("current_batch", it).putExtra("batchID", it._id))
            finish()
        }
        batchViewModel.batchError().observe(this) {
            utils.showError(it)
        }
    }
}

/*
 * Renders a scrollable debug page whose controls all depend on three flags: the local switching
 * and exporting states, and the caller's uploadingLogs. While any one of these operations runs,
 * the others are disabled. Toggling the server switch goes through applyTestServerSwitch, which
 * saves the choice, clears cached configuration, widget scope and remote background data, then
 * kills the process after a delay so the next launch uses the new server. Log export runs
 * exportDiagnosticLogs in a coroutine tied to this composition and shows its returned string in
 * the shared message slot. Upload and navigation-steps taps go straight to the caller's callbacks.
 */
package com.telnovel.tesla.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Process
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Debug options: API-server switch, log export and upload, and navigation steps. */
@Composable
fun DebugSettingsScreen(
    onBack: () -> Unit,
    onOpenNavigationSteps: () -> Unit,
    onUploadLogs: () -> Unit,
    uploadingLogs: Boolean,
) {
    val context = LocalContext.current
    // The initial value is read from ApiServerSelection once per composition entry; remember keeps
    // it across recompositions, so after that only the switch callback changes it.
    var testServer by remember { mutableStateOf(ApiServerSelection.isTestServer(context)) }
    var switching by remember { mutableStateOf(false) }
    // One message slot is shared by switch failures and export results. When it is non-null it
    // takes priority over the progress and exit notices in the status text below.
    var error by remember { mutableStateOf<String?>(null) }
    var exporting by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val cardShape = RoundedCornerShape(16.dp)

    // The guard repeats the rows' enabled flags, so a second tap that lands before recomposition
    // disables the row still cannot start a parallel export.
    fun exportLogs(range: DiagnosticLogRange) {
        if (exporting || switching || uploadingLogs) return
        exporting = true
        error = null
        // The coroutine belongs to the composition scope, so leaving the screen cancels an export
        // in progress.
        scope.launch {
            try {
                // The returned string becomes the status message; a null result clears any earlier
                // error.
                error = exportDiagnosticLogs(context, range)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only the exception's class name is recorded, not its message or stack.
                AndroidAppLogStore.record("log_export_failed", e.javaClass.simpleName)
                error = "日志导出失败，请重试"
            } finally {
                // This runs on success, failure and cancellation alike, so the rows and switch are
                // always re-enabled when the coroutine ends.
                exporting = false
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back is blocked only while switching, because the process is about to be killed at
            // that point.
            MaodouBackButton(enabled = !switching, onClick = onBack)
            Spacer(Modifier.weight(1f))
            MaodouText("调试", color = MaodouColors.primaryText, fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            // A fixed 44dp slot sits opposite the back button, so the two equal weighted spacers
            // place the title between matching sides.
            Spacer(Modifier.size(44.dp))
        }

        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, top = 24.dp, bottom = 8.dp)
                .maodouGlassCard(cardShape)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                MaodouText("测试服务器", color = MaodouColors.primaryText, fontSize = 14.sp,
                    fontWeight = FontWeight.Medium)
                MaodouText(
                    text = if (testServer) "当前：测试服务器 https://dev.server.example"
                    else "当前：正式服务器 https://server.example",
                    fontSize = 12.sp,
                    color = MaodouColors.primaryText.copy(alpha = 0.6f),
                )
            }
            // The checked state changes only after applyTestServerSwitch has saved the new value;
            // if saving fails, the switch stays where it was.
            Switch(
                checked = testServer,
                enabled = !switching && !exporting && !uploadingLogs,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = Color(0xFF50D2F2),
                    checkedBorderColor = Color.Transparent,
                    uncheckedThumbColor = Color.White,
                    uncheckedTrackColor = Color.White.copy(alpha = 0.20f),
                    uncheckedBorderColor = Color.Transparent,
                ),
                onCheckedChange = { checked ->
                    applyTestServerSwitch(
                        context = context,
                        testServer = testServer,
                        checked = checked,
                        setTestServer = { testServer = it },
                        setError = { error = it },
                        setSwitching = { switching = it },
                    )
                },
            )
        }

        // Message priority: error first, then the exporting notice, then the exit notice. For
        // example, with switching=true, exporting=false and error=null, the user sees the restart
        // notice.
        if (switching || exporting || error != null) {
            MaodouText(
                text = error ?: if (exporting) "正在导出日志..." else "切换完成，App 即将退出，请重新打开",
                modifier = Modifier.padding(horizontal = 24.dp),
                color = MaodouColors.primaryText.copy(alpha = 0.7f),
                fontSize = 13.sp,
            )
        }

        // One card is drawn per enum entry. TODAY gets the "today" labels, and every other entry
        // gets the last-24-hours labels.
        for (range in DiagnosticLogRange.entries) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 8.dp)
                    .clickable(
                        enabled = !switching && !exporting && !uploadingLogs,
                        onClick = { exportLogs(range) },
                    )
                    .maodouGlassCard(cardShape)
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    MaodouText(
                        text = if (range == DiagnosticLogRange.TODAY) "导出今天日志" else "导出日志",
                        color = MaodouColors.primaryText,
                        fontSize = 16.sp,
                    )
                    MaodouText(
                        text = if (range == DiagnosticLogRange.TODAY) "导出今天的日志文件"
                        else "导出最近24小时的日志文件",
                        color = MaodouColors.secondaryText,
                        fontSize = 12.sp,
                    )
                }
                MaodouText("›", color = MaodouColors.primaryText, fontSize = 22.sp)
            }
        }

        // Upload itself runs in the caller; this screen only reflects its progress through
        // uploadingLogs.
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp)
                .clickable(
                    enabled = !switching && !exporting && !uploadingLogs,
                    onClick = onUploadLogs,
                )
                .maodouGlassCard(cardShape)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                MaodouText("上传日志", color = MaodouColors.primaryText, fontSize = 16.sp)
                MaodouText(
                    text = "上传最近24小时日志，帮助排查问题",
                    color = MaodouColors.secondaryText,
                    fontSize = 12.sp,
                )
            }
            MaodouText("›", color = MaodouColors.primaryText, fontSize = 22.sp)
        }

        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp)
                .clickable(enabled = !switching, onClick = onOpenNavigationSteps)
                .maodouGlassCard(cardShape)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                MaodouText("导航 SDK Steps", color = MaodouColors.primaryText, fontSize = 16.sp)
                MaodouText(
                    text = "查看路线详情和服务端插入的 step，对照车机导航",
                    color = MaodouColors.primaryText.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                )
            }
            MaodouText("›", color = MaodouColors.primaryText, fontSize = 22.sp)
        }
    }
}

/**
 * Takes state through setter lambdas so it can run outside composition. The order matters: save
 * first, then update the UI state, reset scope and caches, then schedule the exit.
 */
private fun applyTestServerSwitch(
    context: Context,
    testServer: Boolean,
    checked: Boolean,
    setTestServer: (Boolean) -> Unit,
    setError: (String) -> Unit,
    setSwitching: (Boolean) -> Unit,
) {
    // Nothing happens when the requested value equals the current one.
    if (checked == testServer) return
    // If saving fails, only the error is set. The state, caches and the switching flag are left
    // untouched, so the user can try again.
    if (!ApiServerSelection.setTestServer(context, checked)) {
        setError("切换失败，请重试")
        return
    }
    setTestServer(checked)
    // Passing null resets the widget's selected scope, so no selection made against the old server
    // carries over.
    TodayTripWidgetStore.selectScope(context, null)
    // Setting switching here disables every control and shows the restart notice during the delay
    // before exit.
    setSwitching(true)
    // The app graph is reached through the Application, so it clears the same config repository
    // instance the rest of the app uses.
    MainAppGraph.get(context.applicationContext as Application).appConfigRepository.clearCachedConfig()
    PageBackgroundRuntime.repository(context).clearRemoteCache()
    // Exit the app shortly after switching; the new server is used on the next launch
    Handler(Looper.getMainLooper()).postDelayed({
        (context as? Activity)?.finishAffinity()
        // The process is killed whether or not the context is an Activity. The 900 ms delay gives
        // the restart notice time to appear first.
        Process.killProcess(Process.myPid())
    }, 900L)
}

/**
 * The boolean only picks the "page" extra, "binding" or "phone"; the activity is addressed by
 * class name within this package.
 */
private fun openDebugParityAcceptance(context: Context, binding: Boolean) {
    context.startActivity(
        Intent()
            .setClassName(context.packageName, "com.telnovel.tesla.app.DebugParityAcceptanceActivity")
            .putExtra("page", if (binding) "binding" else "phone"),
    )
}

/**
 * Starts the simulation activity by class name, with no extras.
 */
private fun openDebugNavigationSimulation(context: Context) {
    context.startActivity(
        Intent().setClassName(context.packageName, "com.telnovel.tesla.app.DebugNavigationSimulationActivity"),
    )
}

/**
 * Starts the lab activity by class name, with no extras.
 */
private fun openVehicleLab(context: Context) {
    context.startActivity(
        Intent().setClassName(context.packageName, "com.telnovel.tesla.vehiclelab.VehicleLabActivity"),
    )
}

/*
 * Renders two stateless Compose screens: a support QR-code screen and a share-for-membership
 * screen. Each reads a UI state object and reports what the user did through an onAction callback,
 * and never changes state itself. Both wrap their body in FeatureSecondaryScaffold, which puts a
 * back-button bar over a padded column inside MaodouScrollEdgeLayout and shares one remembered
 * scroll state between the two. The QR screen picks its buttons and messages from the load state
 * and from nullable fields. The membership screen branches on eligibility first and then on the
 * web-load state, and lets the host inject its own web composable. Private helpers build the
 * cards, progress rows and error card that the screens reuse.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

/**
 * Shows a QR code for the state's kind with load, save and copy controls. Every button only emits
 * an action, so the owner of the state decides what happens next and how the state changes.
 */
@Composable
internal fun SupportQrFeatureScreen(
    state: SupportQrFeatureUiState,
    onAction: (SupportQrFeatureAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Used as an expression with no else branch, this when must cover every kind, so adding a kind
    // means adding a title here and a prompt below.
    val title = when (state.kind) {
        SupportQrKind.DEVELOPER -> "联系开发者"
        SupportQrKind.CAR_OWNER_GROUP -> "加入车友群"
    }
    FeatureSecondaryScaffold(
        title = title,
        onBack = { onAction(SupportQrFeatureAction.Back) },
        modifier = modifier,
    ) {
        val prompt = when (state.kind) {
            SupportQrKind.DEVELOPER -> "扫码添加开发者，反馈问题或建议"
            SupportQrKind.CAR_OWNER_GROUP -> "扫码加入毛豆仪表盘车友群"
        }
        MaodouText(
            text = prompt,
            modifier = Modifier.fillMaxWidth(),
            fontSize = 22.sp,
            fontWeight = FontWeight.Light,
            textAlign = TextAlign.Center,
        )
        QrCodePanel(state = state)
        // Only NOT_LOADED and ERROR show a button, and they send different actions (Load versus
        // Retry). LOADING and READY show none, because the panel above already shows a spinner or
        // the image.
        when (state.loadState) {
            SupportQrLoadState.NOT_LOADED -> Button(
                onClick = { onAction(SupportQrFeatureAction.Load) },
                modifier = Modifier.fillMaxWidth(),
            ) { MaodouText("加载二维码") }
            SupportQrLoadState.ERROR -> Button(
                onClick = { onAction(SupportQrFeatureAction.Retry) },
                modifier = Modifier.fillMaxWidth(),
            ) { MaodouText("重试加载") }
            SupportQrLoadState.LOADING, SupportQrLoadState.READY -> Unit
        }
        // The helper and error texts do not depend on loadState, so both can appear at the same
        // time as any panel content.
        state.helperText?.let {
            MaodouText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        }
        state.errorMessage?.let {
            MaodouText(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        }
        // Whether the button is enabled depends only on image and isSaving, not on loadState. For
        // example, a cached image with loadState LOADING and isSaving false can still be saved.
        Button(
            onClick = { onAction(SupportQrFeatureAction.SaveImage) },
            enabled = state.image != null && !state.isSaving,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "保存二维码到相册" },
        ) {
            // While isSaving is true the label changes and the enabled check above turns the
            // button off, so a second SaveImage cannot be sent mid-save.
            MaodouText(if (state.isSaving) "正在保存…" else "保存二维码")
        }
        // isNullOrBlank hides the copy button for a null, empty or whitespace-only ID. For
        // example, "  " shows nothing, while any non-blank ID shows the button with the ID in its
        // label and its accessibility description.
        if (!state.weChatId.isNullOrBlank()) {
            OutlinedButton(
                onClick = { onAction(SupportQrFeatureAction.CopyWeChatId) },
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = "复制微信号 ${state.weChatId}" },
            ) { MaodouText("复制微信号：${state.weChatId}") }
        }
        // Each confirmation stays on screen as long as its field is non-null. Clearing it is up to
        // whoever owns the state.
        state.lastSavedLocation?.let {
            MaodouText(
                text = "已保存：$it",
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.semantics { stateDescription = "二维码保存成功" },
            )
        }
        state.copyConfirmationMessage?.let {
            MaodouText(
                text = it,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.semantics { stateDescription = "微信号复制成功" },
            )
        }
        MaodouText(
            text = "二维码由外部加载器负责下载与缓存；页面只在收到 READY 状态后开放保存。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
    }
}

/**
 * Draws a square panel that holds the image, a spinner or a placeholder, and adds a cache caption
 * below it when needed. The Image has a null contentDescription, so the Box's semantics carry the
 * single spoken description.
 */
@Composable
private fun QrCodePanel(state: SupportQrFeatureUiState) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(24.dp))
            .padding(24.dp)
            .semantics {
                // Branch order matters: the image checks come first, so an image with loadState
                // ERROR and loadedFromCache true is announced as the cached QR code, not as a
                // failure.
                contentDescription = when {
                    state.image != null && state.loadedFromCache -> "二维码，来自本地缓存"
                    state.image != null -> "二维码"
                    state.loadState == SupportQrLoadState.LOADING -> "二维码加载中"
                    state.loadState == SupportQrLoadState.ERROR -> "二维码加载失败"
                    else -> "二维码尚未加载"
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The let block ends in an if with no else, so it yields Unit, never null. The elvis
        // fallback therefore runs only when image is null, and then shows a spinner for LOADING or
        // placeholder text otherwise.
        state.image?.let { image ->
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
            )
            // The refresh badge sits over the bottom of the image on a translucent black
            // background, so the code stays visible while isRefreshing is true.
            if (state.isRefreshing) {
                MaodouText(
                    text = "正在更新缓存…",
                    color = Color.White,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .background(Color.Black.copy(alpha = 0.72f), RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        } ?: if (state.loadState == SupportQrLoadState.LOADING) {
            CircularProgressIndicator(color = MaodouColors.primaryText)
        } else {
            MaodouText(
                text = if (state.loadState == SupportQrLoadState.ERROR) "二维码加载失败" else "二维码",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    // This caption is placed after the Box, so it lands in the caller's column below the panel
    // rather than over the image.
    if (state.image != null && state.loadedFromCache) {
        MaodouText(
            text = "当前显示本地缓存",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
    }
}

/**
 * Gates the membership campaign on eligibility, then shows the web states. webContent is an
 * optional host-supplied composable used only once the page is READY.
 */
@Composable
internal fun ShareMembershipFeatureScreen(
    state: ShareMembershipFeatureUiState,
    onAction: (ShareMembershipFeatureAction) -> Unit,
    modifier: Modifier = Modifier,
    webContent: (@Composable () -> Unit)? = null,
) {
    // scrollable is false only when webState is READY and webContent is non-null; every other
    // combination scrolls. A verticalScroll parent measures its children with unbounded height, so
    // the fillMaxSize web box could not take the screen's height inside it.
    FeatureSecondaryScaffold(
        title = "分享体验赢会员",
        onBack = { onAction(ShareMembershipFeatureAction.Back) },
        modifier = modifier,
        // Scrolling stays off while the host-provided web content is shown.
        scrollable = state.webState != ShareMembershipWebState.READY || webContent == null,
    ) {
        // Only ELIGIBLE reaches the web content. The two other outcomes show a message and never a
        // web load button.
        when (state.eligibility) {
            ShareMembershipEligibility.HIDDEN_BY_REMOTE_CONFIG -> {
                FeatureMessageCard(
                    title = "活动暂未开放",
                    message = "活动入口已由远程配置关闭，请稍后再试。",
                )
            }
            ShareMembershipEligibility.VERSION_TOO_LOW -> {
                // listOfNotNull drops the minimum-version phrase when minimumVersion is null, so
                // the message is just the current-version phrase with no dangling " · " separator.
                FeatureMessageCard(
                    title = "需要更新 App",
                    message = listOfNotNull(
                        "当前版本 ${state.currentVersion}",
                        state.minimumVersion?.let { "活动最低版本 $it" },
                    ).joinToString(" · "),
                )
                Button(
                    onClick = { onAction(ShareMembershipFeatureAction.OpenUpdate) },
                    modifier = Modifier.fillMaxWidth(),
                ) { MaodouText("前往检查更新") }
            }
            ShareMembershipEligibility.ELIGIBLE -> {
                ShareMembershipWebContent(
                    state = state,
                    onAction = onAction,
                    webContent = webContent,
                )
            }
        }
    }
}

/**
 * Maps each web state to its UI; every control only emits an action for the handler to act on.
 */
@Composable
private fun ShareMembershipWebContent(
    state: ShareMembershipFeatureUiState,
    onAction: (ShareMembershipFeatureAction) -> Unit,
    webContent: (@Composable () -> Unit)?,
) {
    when (state.webState) {
        ShareMembershipWebState.NOT_LOADED -> {
            FeatureMessageCard(
                title = "活动页面",
                message = "活动内容尚未加载。",
            )
            // The load button stays disabled while webUrl is null or blank, so LoadWebContent is
            // never sent without a URL.
            Button(
                onClick = { onAction(ShareMembershipFeatureAction.LoadWebContent) },
                enabled = !state.webUrl.isNullOrBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { MaodouText("加载活动页面") }
        }
        // A fixed 260dp area keeps the small inline spinner centred in a page-sized space instead
        // of one thin row.
        ShareMembershipWebState.LOADING -> {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(260.dp),
                contentAlignment = Alignment.Center,
            ) { InlineProgress("正在加载活动页面…") }
        }
        ShareMembershipWebState.READY -> {
            // With a host composable, the page fills the area; without one, a card and an
            // external-open button stand in.
            if (webContent != null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    webContent()
                }
            } else {
                FeatureMessageCard(
                    title = "活动页面已就绪",
                    message = "Web 容器由页面宿主提供。",
                )
                // Like the load button, opening in a browser needs a non-blank webUrl.
                OutlinedButton(
                    onClick = { onAction(ShareMembershipFeatureAction.OpenWebExternally) },
                    enabled = !state.webUrl.isNullOrBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) { MaodouText("在浏览器中打开") }
            }
        }
        // A null errorMessage falls back to a generic load-failure text. Retry sends
        // RetryWebContent, distinct from the first LoadWebContent.
        ShareMembershipWebState.ERROR -> {
            FeatureErrorCard(
                message = state.errorMessage ?: "活动页面加载失败",
                onRetry = { onAction(ShareMembershipFeatureAction.RetryWebContent) },
            )
        }
    }
}

/**
 * Shared frame for both screens: a navigation bar with a back button and a title above a padded,
 * 16dp-spaced column. scrollable decides whether that column gets verticalScroll.
 */
@Composable
private fun FeatureSecondaryScaffold(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    scrollable: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same state object is handed to MaodouScrollEdgeLayout and attached to the column. When
    // scrollable is false it is not attached, so nothing moves it.
    val scrollState = rememberScrollState()
    // In the column's modifier chain, verticalScroll comes before both paddings. The top inset and
    // the 16dp padding are therefore inside the scrolled content and scroll away with it.
    MaodouScrollEdgeLayout(
        modifier = modifier,
        scrollState = scrollState,
        navigationBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The 52dp box on the left and the 52dp spacer on the right are equal in width, so
                // the weighted title is centred across the whole row, not just the space after the
                // back button.
                Box(modifier = Modifier.size(52.dp), contentAlignment = Alignment.TopStart) {
                    MaodouBackButton(
                        modifier = Modifier.align(Alignment.CenterStart),
                        onClick = onBack,
                    )
                }
                MaodouText(
                    text = title,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f),
                )
                Spacer(modifier = Modifier.size(52.dp))
            }
        },
    ) { contentTopInset ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .then(if (scrollable) Modifier.verticalScroll(scrollState) else Modifier)
                .padding(top = contentTopInset)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * Wraps content in a full-width glass card with 16dp padding and 12dp spacing; FeatureMessageCard
 * builds on it.
 */
@Composable
private fun FeatureSectionCard(content: @Composable ColumnScope.() -> Unit) {
    MaodouGlassCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * The label keeps its natural width, and the value takes the rest of the row, right-aligned, so
 * long values wrap on the right side.
 */
@Composable
private fun FeatureLabelValue(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        MaodouText(text = label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        MaodouText(text = value, textAlign = TextAlign.End, modifier = Modifier.weight(1f))
    }
}

/**
 * The whole row is clickable, and Role.Button tells accessibility services it acts as a button.
 * The padding comes after clickable, so the 6dp vertical margins are part of the touch area.
 */
@Composable
private fun FeatureActionRow(label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .semantics { role = Role.Button }
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) { MaodouText(text = label, modifier = Modifier.weight(1f)) }
}

/**
 * A compact 20dp spinner with a 2dp stroke beside a muted label, sized to sit inline instead of
 * filling a panel.
 */
@Composable
private fun InlineProgress(text: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MaodouColors.primaryText,
            strokeWidth = 2.dp,
        )
        MaodouText(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The error-tinted background sits inside the glass card on the padded column, so the whole card
 * body, including the retry button, is tinted at 30% alpha.
 */
@Composable
private fun FeatureErrorCard(message: String, onRetry: () -> Unit) {
    MaodouGlassCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.3f))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            MaodouText("操作未完成", fontWeight = FontWeight.SemiBold)
            MaodouText(message, color = MaodouColors.primaryText)
            OutlinedButton(onClick = onRetry, modifier = Modifier.fillMaxWidth()) {
                MaodouText("重试")
            }
        }
    }
}

/**
 * A title and a muted message inside FeatureSectionCard, used for every informational state on the
 * membership screen.
 */
@Composable
private fun FeatureMessageCard(title: String, message: String) {
    FeatureSectionCard {
        MaodouText(title, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        MaodouText(message, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

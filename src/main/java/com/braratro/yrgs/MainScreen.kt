/*
 * Builds the app's top-level screen: a two-tab bottom bar switches the content area between the
 * chat and profile screens, and both get the same ChatViewModel. The selected tab is local UI
 * state, while image-generation mode is read from the view model's state flow, so entering or
 * leaving that mode anywhere swaps this screen's content. While that mode is on, the bottom bar is
 * hidden, the tab choice is kept but not shown, and system back leaves the mode. onLogout is only
 * handed through to the profile tab.
 */
package com.braratro.yrgs

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.braratro.yrgs.ui.ChatScreen
import com.braratro.yrgs.ui.ChatViewModel
import com.braratro.yrgs.ui.ImageGenScreen
import com.braratro.yrgs.ui.ProfileScreen

/**
 * The opt-in is required because WindowInsets.isImeVisible is experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MainScreen(onLogout: () -> Unit) {
    // This is an index into navItems that picks a branch of the when below. It is kept by
    // remember, so it survives recomposition but is not saved across activity recreation.
    var selectedTab by remember { mutableIntStateOf(0) }
    // One instance is fetched from the nearest ViewModelStoreOwner, so the chat tab, the profile
    // tab and the image-generation exit callbacks all act on the same state.
    val chatViewModel = viewModel<ChatViewModel>()
    // Collecting the state makes this screen recompose whenever imageGenMode flips, which both the
    // bottom bar and the content area depend on.
    val chatState by chatViewModel.state.collectAsState()

    // List order must match the when branches: index 0 is chat and index 1 is profile.
    val navItems = listOf(
        NavItem("对话", Icons.Filled.Chat),
        NavItem("我的", Icons.Filled.Person)
    )

    // This is re-read on each composition. It is true while the soft keyboard is showing, so the
    // bar does not sit above the keyboard.
    val imeVisible = WindowInsets.isImeVisible
    // 内容区不消费外圈 insets
    val fullscreenInsets = WindowInsets(0, 0, 0, 0)

    // Outer insets are zeroed, so the padding given to the content only covers the bottom bar.
    // That padding becomes zero when the bar is hidden.
    Scaffold(
        bottomBar = {
            // 图片生成模式或键盘弹出时隐藏底栏
            if (!chatState.imageGenMode && !imeVisible) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    HorizontalDivider(
                        thickness = 0.5.dp,
                        color = Color(0xFFE0E0E0)
                    )
                    NavigationBar(
                        modifier = Modifier.height(60.dp),
                        containerColor = Color.White,
                        tonalElevation = 0.dp
                    ) {
                        navItems.forEachIndexed { index, item ->
                            // 激活：蓝字 + 蓝图标 + 白色背景（无圆形指示器）
                            // 未激活：灰字 + 灰图标
                            val colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = Color(0xFF1A73E8),
                                selectedTextColor = Color(0xFF1A73E8),
                                indicatorColor = Color.White,
                                unselectedIconColor = Color.Gray,
                                unselectedTextColor = Color.Gray
                            )
                            // Tapping an item only changes selectedTab. It does not affect
                            // imageGenMode.
                            NavigationBarItem(
                                selected = selectedTab == index,
                                onClick = { selectedTab = index },
                                icon = {
                                    Icon(
                                        item.icon,
                                        contentDescription = item.label,
                                        modifier = Modifier
                                            .size(24.dp)
                                            .offset(y = 4.dp)
                                    )
                                },
                                label = {
                                    Text(
                                        text = item.label,
                                        fontSize = 10.sp
                                    )
                                },
                                colors = colors
                            )
                        }
                    }
                }
            }
        },
        contentWindowInsets = fullscreenInsets
    ) { padding ->
        Box(modifier = Modifier.padding(padding), contentAlignment = Alignment.TopStart) {
            // Image-generation mode overrides whichever tab is selected. When the mode ends, the
            // previously selected tab shows again.
            if (chatState.imageGenMode) {
                // The handler is composed only in this branch, so outside image-generation mode
                // the back press falls through to the default handling.
                BackHandler { chatViewModel.exitImageGen() }
                ImageGenScreen(onBack = { chatViewModel.exitImageGen() })
            } else {
                // Any index other than 0 or 1 would leave the content area empty.
                when (selectedTab) {
                    0 -> ChatScreen(viewModel = chatViewModel)
                    1 -> ProfileScreen(onLogout = onLogout, viewModel = chatViewModel)
                }
            }
        }
    }
}

package com.normetra.windows.ui

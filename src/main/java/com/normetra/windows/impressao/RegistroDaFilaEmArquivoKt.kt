package com.normetra.windows.impressao

package com.normetra.operador.estadia

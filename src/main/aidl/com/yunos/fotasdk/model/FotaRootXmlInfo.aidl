package com.yunos.fotasdk.model;

parcelable FotaRootXmlInfo;

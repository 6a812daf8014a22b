package repository

import androidx.lifecycle.cvbnmmmmmmmnbvc_2

interface StateRepository:Repository {
    fun observeState(): cvbnmmmmmmmnbvc_2<Any>
}
